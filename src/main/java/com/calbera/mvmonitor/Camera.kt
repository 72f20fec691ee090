/*
 * Holds a camera's identifying fields; shardId is the only nullable one, the rest are required
 * strings.
 */
package com.calbera.mvmonitor

data class Camera(
  val orgId: String,
  val nodeId: String,
  val shardId: Int?,
  val networkEid: String,
  val nodeGroupId: String,
  val videoChannelId: String,
  val model: String,
  val firmwareVersion: String,
  val firmwareBuild: String,
  val tunnelHost: String
)
