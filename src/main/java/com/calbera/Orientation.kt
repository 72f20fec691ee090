/*
 * Pair of angles, theta and phi, passed to the GL view.
 */
package com.calbera

data class Orientation(val theta: Float, val phi: Float)
