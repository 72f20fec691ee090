/*
 * Lists six camera feature values, with Unknown declared among them rather than last.
 */
package com.calbera.mvmonitor

enum class CameraFeature {
  CameraDetails,
  VideoWall,
  EventSearchROI,
  Unknown,
  VideoWallCreation,
  ClipPlayer
}
