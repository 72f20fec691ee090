/*
 * View binding for the go_widget_dark layout. It exposes the same four child views as the light
 * variant, so callers can treat both bindings alike. inflate builds the tree and passes it to
 * bind, which resolves each child by ID and throws if any is missing.
 */
package com.renmetro.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renmetro.shared.R;

public final class GoWidgetDarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView clients;

  @NonNull
  public final ImageView hardware;

  @NonNull
  public final TextView orgName;

  @NonNull
  public final ImageView uplink;

  private GoWidgetDarkBinding(@NonNull LinearLayout rootView, @NonNull ImageView clients,
      @NonNull ImageView hardware, @NonNull TextView orgName, @NonNull ImageView uplink) {
    this.rootView = rootView;
    this.clients = clients;
    this.hardware = hardware;
    this.orgName = orgName;
    this.uplink = uplink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoWidgetDarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoWidgetDarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly. With attachToParent true the view is added to parent
    // below, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.go_widget_dark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoWidgetDarkBinding bind(@NonNull View rootView) {
    int id;
    // On a failed lookup, the labelled block is left with id still set to that child's ID, which
    // the code after the block reports.
    missingId: {
      id = R.id.clients;
      ImageView clients = ViewBindings.findChildViewById(rootView, id);
      if (clients == null) {
        break missingId;
      }

      id = R.id.hardware;
      ImageView hardware = ViewBindings.findChildViewById(rootView, id);
      if (hardware == null) {
        break missingId;
      }

      id = R.id.orgName;
      TextView orgName = ViewBindings.findChildViewById(rootView, id);
      if (orgName == null) {
        break missingId;
      }

      id = R.id.uplink;
      ImageView uplink = ViewBindings.findChildViewById(rootView, id);
      if (uplink == null) {
        break missingId;
      }

      // The binding succeeds only when all four children were found and the root is a
      // LinearLayout.
      return new GoWidgetDarkBinding((LinearLayout) rootView, clients, hardware, orgName, uplink);
    }
    // The resource name, such as "com.renmetro.shared:id/orgName", makes the NullPointerException
    // name the exact view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
