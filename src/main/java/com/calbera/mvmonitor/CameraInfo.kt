/*
 * Describes a camera where only nodeId and tunnelHost are non-null; every other field may be null.
 */
package com.calbera.mvmonitor

data class CameraInfo(
  val nodeId: String,
  val nodeGroupId: String?,
  val organizationId: String?,
  val videoChannelId: String?,
  val model: String?,
  val version: String?,
  val build: String?,
  val tunnelHost: String
)
