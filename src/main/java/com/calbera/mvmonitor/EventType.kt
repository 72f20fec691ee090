/*
 * Names three event categories, initialization, streaming and error, declared in lowercase.
 */
package com.calbera.mvmonitor

enum class EventType {
  initialization,
  streaming,
  error
}
