package com.talvanix.fiki.common.internet

/**
 * Receives the upload and download speeds that TrafficSpeedMeasurer measures.
 */
interface ITrafficSpeedListener {
    fun onTrafficSpeedMeasured(upStream: Double, downStream: Double)
}
