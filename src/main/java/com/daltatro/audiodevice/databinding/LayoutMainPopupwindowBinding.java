/*
 * Wraps the layout_main_popupwindow layout, a LinearLayout root containing four inner
 * LinearLayouts. inflate creates the tree and bind finds each of the four by ID, storing them in
 * public final fields. Callers attach click handling to those fields and hand getRoot to whatever
 * displays the popup. If any of the four IDs is missing, bind throws a NullPointerException naming
 * it, so no instance is returned.
 */
package com.daltatro.audiodevice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daltatro.audiodevice.R;

public final class LayoutMainPopupwindowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each of the four entries is a LinearLayout. The layout must use a LinearLayout, or a subclass,
   * under these IDs, or bind throws ClassCastException on assignment.
   */
  @NonNull
  public final LinearLayout menuAudioScan;

  @NonNull
  public final LinearLayout menuDTMF;

  @NonNull
  public final LinearLayout menuSetting;

  @NonNull
  public final LinearLayout menuTell;

  private LayoutMainPopupwindowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuAudioScan, @NonNull LinearLayout menuDTMF,
      @NonNull LinearLayout menuSetting, @NonNull LinearLayout menuTell) {
    this.rootView = rootView;
    this.menuAudioScan = menuAudioScan;
    this.menuDTMF = menuDTMF;
    this.menuSetting = menuSetting;
    this.menuTell = menuTell;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainPopupwindowBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment; the caller positions and displays getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainPopupwindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that root is this layout's own top view. The branch below
    // attaches it only on request, and then parent must not be null.
    View root = inflater.inflate(R.layout.layout_main_popupwindow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainPopupwindowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go menuAudioScan, menuDTMF, menuSetting, menuTell, and id tracks the current one. If
    // both menuDTMF and menuTell are absent, menuDTMF is reported.
    missingId: {
      id = R.id.menuAudioScan;
      LinearLayout menuAudioScan = rootView.findViewById(id);
      if (menuAudioScan == null) {
        break missingId;
      }

      id = R.id.menuDTMF;
      LinearLayout menuDTMF = rootView.findViewById(id);
      if (menuDTMF == null) {
        break missingId;
      }

      id = R.id.menuSetting;
      LinearLayout menuSetting = rootView.findViewById(id);
      if (menuSetting == null) {
        break missingId;
      }

      id = R.id.menuTell;
      LinearLayout menuTell = rootView.findViewById(id);
      if (menuTell == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout, or it throws ClassCastException.
      return new LayoutMainPopupwindowBinding((LinearLayout) rootView, menuAudioScan, menuDTMF,
          menuSetting, menuTell);
    }
    // Looks up the resource name of the failing ID so the error names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
