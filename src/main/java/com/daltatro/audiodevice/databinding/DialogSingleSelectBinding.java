/*
 * Wraps the dialog_single_select layout. inflate creates the view tree and bind then locates two
 * buttons, two text views and a ListView inside it by ID, storing them in public final fields.
 * Callers use those fields to fill the list and wire the buttons, and getRoot to show the whole
 * layout. If any of the five IDs is absent, bind throws a NullPointerException naming the missing
 * ID, so no instance is created.
 */
package com.daltatro.audiodevice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daltatro.audiodevice.R;

public final class DialogSingleSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final TextView lbEmpty;

  @NonNull
  public final TextView lbTitlePhone;

  @NonNull
  public final ListView lvSingles;

  @NonNull
  public final Button ok;

  /**
   * Only bind calls this, after each view has passed its null check, so every field is guaranteed
   * non-null.
   */
  private DialogSingleSelectBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull TextView lbEmpty, @NonNull TextView lbTitlePhone, @NonNull ListView lvSingles,
      @NonNull Button ok) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.lbEmpty = lbEmpty;
    this.lbTitlePhone = lbTitlePhone;
    this.lvSingles = lvSingles;
    this.ok = ok;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSingleSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent and no attachment. The caller must add getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSingleSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so root is the layout's own top view. The
    // attachToParent branch then attaches it through a parent that must not be null.
    View root = inflater.inflate(R.layout.dialog_single_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSingleSelectBinding bind(@NonNull View rootView) {
    int id;
    // The lookups stop at the first null result, so only the first absent view in the order
    // cancel, lbEmpty, lbTitlePhone, lvSingles, ok is reported.
    missingId: {
      id = R.id.cancel;
      Button cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.lbEmpty;
      TextView lbEmpty = rootView.findViewById(id);
      if (lbEmpty == null) {
        break missingId;
      }

      id = R.id.lbTitlePhone;
      TextView lbTitlePhone = rootView.findViewById(id);
      if (lbTitlePhone == null) {
        break missingId;
      }

      id = R.id.lvSingles;
      ListView lvSingles = rootView.findViewById(id);
      if (lvSingles == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = rootView.findViewById(id);
      if (ok == null) {
        break missingId;
      }

      // All five views were found. The cast still requires the given root to be a LinearLayout, or
      // it throws ClassCastException.
      return new DialogSingleSelectBinding((LinearLayout) rootView, cancel, lbEmpty, lbTitlePhone,
          lvSingles, ok);
    }
    // getResourceName converts the int stored in id into a readable name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
