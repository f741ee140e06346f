/*
 * Wraps the dialog_dtmf layout. The static inflate methods build the view tree from that layout
 * and hand its root to bind. bind looks up twelve buttons and one inner LinearLayout by resource
 * ID and keeps them in final fields. Callers reach each widget through the public fields and the
 * whole tree through getRoot. bind succeeds only when every required ID resolves; otherwise it
 * throws before any binding object exists, so a caller never holds a partly filled binding.
 */
package com.daltatro.audiodevice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daltatro.audiodevice.R;

public final class DialogDtmfBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDtmf0;

  @NonNull
  public final Button btnDtmf1;

  @NonNull
  public final Button btnDtmf2;

  @NonNull
  public final Button btnDtmf3;

  @NonNull
  public final Button btnDtmf4;

  @NonNull
  public final Button btnDtmf5;

  @NonNull
  public final Button btnDtmf6;

  @NonNull
  public final Button btnDtmf7;

  @NonNull
  public final Button btnDtmf8;

  @NonNull
  public final Button btnDtmf9;

  @NonNull
  public final Button btnDtmfx;

  @NonNull
  public final Button btnDtmfy;

  @NonNull
  public final LinearLayout layDTMF;

  /**
   * Private so that an instance can only come from bind, after each view passed here has been
   * checked for null.
   */
  private DialogDtmfBinding(@NonNull LinearLayout rootView, @NonNull Button btnDtmf0,
      @NonNull Button btnDtmf1, @NonNull Button btnDtmf2, @NonNull Button btnDtmf3,
      @NonNull Button btnDtmf4, @NonNull Button btnDtmf5, @NonNull Button btnDtmf6,
      @NonNull Button btnDtmf7, @NonNull Button btnDtmf8, @NonNull Button btnDtmf9,
      @NonNull Button btnDtmfx, @NonNull Button btnDtmfy, @NonNull LinearLayout layDTMF) {
    this.rootView = rootView;
    this.btnDtmf0 = btnDtmf0;
    this.btnDtmf1 = btnDtmf1;
    this.btnDtmf2 = btnDtmf2;
    this.btnDtmf3 = btnDtmf3;
    this.btnDtmf4 = btnDtmf4;
    this.btnDtmf5 = btnDtmf5;
    this.btnDtmf6 = btnDtmf6;
    this.btnDtmf7 = btnDtmf7;
    this.btnDtmf8 = btnDtmf8;
    this.btnDtmf9 = btnDtmf9;
    this.btnDtmfx = btnDtmfx;
    this.btnDtmfy = btnDtmfy;
    this.layDTMF = layDTMF;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received. Placing it in a window or dialog is the
    // caller's job unless inflate already attached it.
    return rootView;
  }

  @NonNull
  public static DialogDtmfBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout parameters declared on the root element of dialog_dtmf
    // have no container to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDtmfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView separately lets parent supply layout parameters during
    // inflation. It also means bind receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_dtmf, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDtmfBinding bind(@NonNull View rootView) {
    // Holds the ID of the most recent lookup, so after a failed lookup the code below the block
    // knows which view was missing.
    int id;
    // Each failed lookup breaks out of this labeled block, and the lookups run in field order. For
    // example, if btnDtmf3 and layDTMF are both absent, the reported ID is btnDtmf3's.
    missingId: {
      id = R.id.btnDtmf0;
      Button btnDtmf0 = rootView.findViewById(id);
      if (btnDtmf0 == null) {
        break missingId;
      }

      id = R.id.btnDtmf1;
      Button btnDtmf1 = rootView.findViewById(id);
      if (btnDtmf1 == null) {
        break missingId;
      }

      id = R.id.btnDtmf2;
      Button btnDtmf2 = rootView.findViewById(id);
      if (btnDtmf2 == null) {
        break missingId;
      }

      id = R.id.btnDtmf3;
      Button btnDtmf3 = rootView.findViewById(id);
      if (btnDtmf3 == null) {
        break missingId;
      }

      id = R.id.btnDtmf4;
      Button btnDtmf4 = rootView.findViewById(id);
      if (btnDtmf4 == null) {
        break missingId;
      }

      id = R.id.btnDtmf5;
      Button btnDtmf5 = rootView.findViewById(id);
      if (btnDtmf5 == null) {
        break missingId;
      }

      id = R.id.btnDtmf6;
      Button btnDtmf6 = rootView.findViewById(id);
      if (btnDtmf6 == null) {
        break missingId;
      }

      id = R.id.btnDtmf7;
      Button btnDtmf7 = rootView.findViewById(id);
      if (btnDtmf7 == null) {
        break missingId;
      }

      id = R.id.btnDtmf8;
      Button btnDtmf8 = rootView.findViewById(id);
      if (btnDtmf8 == null) {
        break missingId;
      }

      id = R.id.btnDtmf9;
      Button btnDtmf9 = rootView.findViewById(id);
      if (btnDtmf9 == null) {
        break missingId;
      }

      id = R.id.btnDtmfx;
      Button btnDtmfx = rootView.findViewById(id);
      if (btnDtmfx == null) {
        break missingId;
      }

      id = R.id.btnDtmfy;
      Button btnDtmfy = rootView.findViewById(id);
      if (btnDtmfy == null) {
        break missingId;
      }

      id = R.id.layDTMF;
      LinearLayout layDTMF = rootView.findViewById(id);
      if (layDTMF == null) {
        break missingId;
      }

      // The cast expects the bound view to be a LinearLayout. Any other root type throws
      // ClassCastException here, even though every lookup succeeded.
      return new DialogDtmfBinding((LinearLayout) rootView, btnDtmf0, btnDtmf1, btnDtmf2, btnDtmf3,
          btnDtmf4, btnDtmf5, btnDtmf6, btnDtmf7, btnDtmf8, btnDtmf9, btnDtmfx, btnDtmfy, layDTMF);
    }
    // Turns the numeric ID into its resource name, of the form package:id/btnDtmf5, so the message
    // points to the layout entry rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
