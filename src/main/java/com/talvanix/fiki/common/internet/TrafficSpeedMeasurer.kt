/*
 * Samples the device's transmit and receive byte counters on a dedicated background thread at a
 * fixed interval and turns each pair of consecutive samples into up and down rates. A
 * SamplingHandler bound to that thread's looper calls readTrafficStats and then reposts itself, so
 * starting and stopping only add or remove its pending message. Each result goes to the single
 * registered listener and is logged as a formatted string, while the previous counters and the
 * last read time carry state from one sample to the next.
 */
package com.talvanix.fiki.common.internet

import android.net.TrafficStats
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import com.talvanix.fiki.adapter.LogAdaptation
import java.util.Locale

/**
 * The background thread is created and started in init, so every instance owns one thread for its
 * whole life; stopMeasuring only removes pending messages and does not quit that looper.
 */
class TrafficSpeedMeasurer(private val logAdapter: LogAdaptation,
                           private val trafficType: TrafficType,
                           private val sampleTime: Long = 1000L) {
    private val B = 1L
    private val KB = B * 1024
    private val MB = KB * 1024
    private val GB = MB * 1024
    private val showSpeedInBits = true

    private var mTrafficSpeedListener: ITrafficSpeedListener? = null
    /**
     * -1 means no earlier sample exists, so the next read reports 0.0 instead of a difference
     * against a missing reading.
     */
    private var mPreviousUpStream = -1L
    private var mPreviousDownStream = -1L
    /**
     * Elapsed realtime of the last read, used as the divisor for each rate; set by startMeasuring
     * and then by every read.
     */
    private var mLastTimeReading: Long = 0

    private val mHandler: SamplingHandler

    enum class TrafficType {
        MOBILE,
        ALL
    }

    fun registerListener(iTrafficSpeedListener: ITrafficSpeedListener) {
        mTrafficSpeedListener = iTrafficSpeedListener
    }

    /**
     * Clears whichever listener is registered, whatever argument is passed.
     */
    fun removeListener(iTrafficSpeedListener: ITrafficSpeedListener) {
        mTrafficSpeedListener = null
    }

    internal class SamplingHandler(private val trafficSpeedMeasurer: TrafficSpeedMeasurer, looper: Looper, private val sampleTime: Long = 1000L) : Handler(looper) {
        companion object {
            private const val messageStart = 1
        }

        override fun handleMessage(msg: Message) {
            if (msg.what != messageStart) {
                throw IllegalArgumentException("Unknown what=" + msg.what)
            }
            trafficSpeedMeasurer.readTrafficStats()
            // Reposting after each read keeps sampling every sampleTime milliseconds until
            // stopSamplingThread removes the pending message.
            sendEmptyMessageDelayed(messageStart, sampleTime)
        }

        internal fun startSamplingThread() {
            sendEmptyMessage(messageStart)
        }

        internal fun stopSamplingThread() {
            removeMessages(messageStart)
        }
    }

    init {
        val handlerThread = HandlerThread("ParseThread")
        handlerThread.start()
        val mLooper = handlerThread.looper
        mHandler = SamplingHandler(this, mLooper, this.sampleTime)
    }

    fun startMeasuring() {
        mHandler.startSamplingThread()
        // Marks the start of the first interval; that first read still reports 0.0 because the
        // previous counters are -1.
        mLastTimeReading = SystemClock.elapsedRealtime()
    }

    fun stopMeasuring() {
        mHandler.stopSamplingThread()
        // One last read reports the final interval, and the stored counters are then reset so a
        // later start begins fresh.
        finalReadTrafficStats()
    }

    /**
     * Multiplies by 8 when showing bits and picks the unit in steps of 1024; e.g. 200.0 with bits
     * becomes 1600, which is at least KB but below MB, so it prints 1600/1024 as "1.6 Kb/s" in the
     * default locale's number format.
     */
    fun parseSpeed(speed: Double, showSpeedInBits: Boolean): String {
        var curSpeed = speed
        var unit = "b"
        if (showSpeedInBits) {
            curSpeed *= 8.0
        } else {
            unit = "B"
        }

        val string: String
        if (curSpeed < KB) {
            string = String.format(Locale.getDefault(), "%.1f $unit/s", curSpeed)
        } else if (curSpeed < MB) {
            string = String.format(Locale.getDefault(), "%.1f K$unit/s", curSpeed / KB)
        } else if (curSpeed < GB) {
            string = String.format(Locale.getDefault(), "%.1f M$unit/s", curSpeed / MB)
        } else {
            // At the giga level two decimals are kept instead of one.
            string = String.format(Locale.getDefault(), "%.2f G$unit/s", curSpeed / GB)
        }
        return string
    }

    private fun readTrafficStats() {
        val txRaw: Long = if (trafficType == TrafficType.MOBILE) TrafficStats.getMobileTxBytes() else TrafficStats.getTotalTxBytes()
        // Counters are multiplied by 1024 before the difference is taken, so every rate below
        // carries that factor.
        val outBound = 1024 * txRaw
        val rxRaw: Long = if (trafficType == TrafficType.MOBILE) TrafficStats.getMobileRxBytes() else TrafficStats.getTotalRxBytes()
        val inBound = 1024 * rxRaw

        // Difference against the last sample; on the first read the guard below substitutes 0.0
        // for it.
        val upStreamSpeed = (outBound - mPreviousUpStream)
        val downStreamSpeed = (inBound - mPreviousDownStream)

        synchronized(this) {
            val timeNow = SystemClock.elapsedRealtime()

            // Units per millisecond of elapsed realtime since the last read; e.g. a difference of
            // 2048 over 1000 ms gives 2.048.
            val upStream: Double = if (mPreviousUpStream >= 0) {
                (1.0 * upStreamSpeed) / (timeNow - mLastTimeReading)
            } else {
                0.0
            }
            val downStream: Double = if (mPreviousDownStream >= 0) {
                (1.0 * downStreamSpeed) / (timeNow - mLastTimeReading)
            } else {
                0.0
            }
            if (mTrafficSpeedListener != null) {
                mTrafficSpeedListener?.onTrafficSpeedMeasured(upStream, downStream)
            }
            val upStreamSpeedLog = parseSpeed(upStream, showSpeedInBits)
            val downStreamSpeedLog = parseSpeed(downStream, showSpeedInBits)
            logAdapter.i("Up Stream Speed: $upStreamSpeedLog\nDown Stream Speed: $downStreamSpeedLog")
            // Updated inside the lock so the next interval starts from this read.
            mLastTimeReading = timeNow
        }

        // Stored after the lock, so the next read compares against this sample.
        mPreviousDownStream = inBound
        mPreviousUpStream = outBound
    }

    private fun finalReadTrafficStats() {
        readTrafficStats()
        // Reset after the read so the first sample of the next session reports 0.0.
        mPreviousUpStream = -1
        mPreviousDownStream = -1
    }
}
