/*
 * Sizes and centres every child itself, on each layout pass and again whenever the square flag
 * changes. It measures with exact specs, so children take the computed size instead of their own.
 * Before the first layout, width and height are 0, so a setSquare call then gives every child a
 * zero size until onLayout runs.
 */
package com.calbera

import android.content.Context
import android.view.View.MeasureSpec
import android.view.ViewGroup

/**
 * Lays out its own children, since React Native sizes only the view it created: each child fills
 * the bounds, or, while square, the largest square centred in them.
 */
open class DewarpVideoLayout(context: Context) : ViewGroup(context) {
  private var square = false

  fun setSquare(square: Boolean) {
    this.square = square
    layoutChildren()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    layoutChildren()
  }

  private fun layoutChildren() {
    val side = minOf(width, height)
    val childWidth = if (square) side else width
    val childHeight = if (square) side else height
    // Centring offsets example: a 200 by 100 layout while square gives side 100, so each child
    // spans 50..150 horizontally and 0..100 vertically.
    val left = (width - childWidth) / 2
    val top = (height - childHeight) / 2
    for (i in 0 until childCount) {
      getChildAt(i).run {
        measure(
          MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        )
        layout(left, top, left + childWidth, top + childHeight)
      }
    }
  }
}
