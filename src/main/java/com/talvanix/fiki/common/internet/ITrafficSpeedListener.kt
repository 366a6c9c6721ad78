package com.talvanix.fiki.common.internet

/**
 * Receives each sample of TrafficSpeedMeasurer: up and down rates in bytes per millisecond.
 */
interface ITrafficSpeedListener {
    fun onTrafficSpeedMeasured(upStream: Double, downStream: Double)
}
