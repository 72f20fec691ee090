package com.calbera

/**
 * These are playback state strings. NO_VIDEO is snake_case, so compare exactly.
 */
const val PLAYING = "playing"
const val PAUSED = "paused"
const val NO_VIDEO = "no_video"

const val ON_LIVE_PLAYBACK_TIME = 1
const val ON_LIVE_PLAYBACK_TIME_INTERVAL = 1000L // 1 second

const val MAX_PLAYLIST_ITEM_COUNT = 5
