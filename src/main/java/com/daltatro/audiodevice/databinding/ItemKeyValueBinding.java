/*
 * Wraps the item_key_value layout, a LinearLayout holding two TextViews. inflate builds it and
 * bind finds both text views by ID, so callers can set text through the public fields. bind throws
 * a NullPointerException naming the ID if either is missing.
 */
package com.daltatro.audiodevice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daltatro.audiodevice.R;

public final class ItemKeyValueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtKey;

  @NonNull
  public final TextView txtVal;

  /**
   * Private: instances come only from bind, after both text views were found.
   */
  private ItemKeyValueBinding(@NonNull LinearLayout rootView, @NonNull TextView txtKey,
      @NonNull TextView txtVal) {
    this.rootView = rootView;
    this.txtKey = txtKey;
    this.txtVal = txtVal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeyValueBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyValueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attach false lets layout parameters be resolved from it while still
    // returning the item's own root, which bind needs.
    View root = inflater.inflate(R.layout.item_key_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyValueBinding bind(@NonNull View rootView) {
    int id;
    // txtKey is checked before txtVal, so if both are missing only txtKey's ID is reported.
    missingId: {
      id = R.id.txtKey;
      TextView txtKey = rootView.findViewById(id);
      if (txtKey == null) {
        break missingId;
      }

      id = R.id.txtVal;
      TextView txtVal = rootView.findViewById(id);
      if (txtVal == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a LinearLayout.
      return new ItemKeyValueBinding((LinearLayout) rootView, txtKey, txtVal);
    }
    // Translates the int ID into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
