@file:JvmName("MvMonitorKt")

package com.calbera.mvmonitor

const val eventInterval = 30 * 1000L // 30 seconds
/**
 * Report period in milliseconds: 301000 ms is 301 seconds.
 */
const val reportInterval = 301000L
const val initializationTimeout = 10 * 1000L // 10 seconds
const val latencyInterval: Long = 3000 // 3 seconds
