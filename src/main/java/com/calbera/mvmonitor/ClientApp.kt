package com.calbera.mvmonitor

/**
 * The name defaults to "mobile-app", so callers pass only version and build.
 */
data class ClientApp(
  val name: String = "mobile-app",
  val appVersion: String,
  val buildNumber: String
)
