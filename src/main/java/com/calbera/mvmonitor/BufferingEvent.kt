/*
 * Records one buffering interval as a start value and a duration, both Long.
 */
package com.calbera.mvmonitor

data class BufferingEvent(
  val start: Long,
  val duration: Long
)
