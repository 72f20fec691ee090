/*
 * Holds the application name; as a const it is inlined where used.
 */
package com.calbera.mvmonitor

const val AppName: String = "mobile-app"
