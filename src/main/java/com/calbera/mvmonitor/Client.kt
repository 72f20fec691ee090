/*
 * Pairs a client operating system name with its version string.
 */
package com.calbera.mvmonitor

data class Client(
  val os: String,
  val osVersion: String
)
