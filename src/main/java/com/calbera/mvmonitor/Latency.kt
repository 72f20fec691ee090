/*
 * Groups average, maximum and minimum latency as Ints, each of which may be null.
 */
package com.calbera.mvmonitor

data class Latency(
  val averageLatency: Int?,
  val maxLatency: Int?,
  val minLatency: Int?
)
