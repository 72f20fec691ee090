/*
 * Names two failure causes, Timeout and Abort, as enum constants.
 */
package com.calbera.mvmonitor

enum class FailureReason {
  Timeout,
  Abort
}
