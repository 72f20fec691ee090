package com.calbera.mvmonitor

/**
 * The name defaults to AppName, "mobile-app", so callers pass only version and build.
 */
data class ClientApp(
  val name: String = AppName,
  val appVersion: String,
  val buildNumber: String
)
