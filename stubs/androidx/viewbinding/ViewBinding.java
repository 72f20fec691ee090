/*
 * Stand-in for androidx.viewbinding.ViewBinding (the view binding runtime, not served on Maven
 * Central), written for this project: only what the generated bindings use.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding class holds the views of one layout. */
public interface ViewBinding {
  /** The outermost view of the bound layout. */
  @NonNull
  View getRoot();
}
