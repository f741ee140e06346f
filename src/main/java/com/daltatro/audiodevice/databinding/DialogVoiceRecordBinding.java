/*
 * Wraps the dialog_voice_record layout. After inflate builds the tree, bind looks up one inner
 * LinearLayout and six TextViews by ID and stores them in final fields for callers to update and
 * attach listeners to. getRoot returns the top LinearLayout for display. bind returns only when
 * all seven views are found; otherwise it throws a NullPointerException naming the first missing
 * ID.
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

public final class DialogVoiceRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A TextView rather than a Button, so the view behind this ID must be a TextView or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnOpen;

  /**
   * Declared as LinearLayout, so the layout must use a LinearLayout, or a subclass, under this ID.
   */
  @NonNull
  public final LinearLayout btnPlay;

  @NonNull
  public final TextView btnPlayImg;

  @NonNull
  public final TextView btnRecord;

  @NonNull
  public final TextView lbFile;

  @NonNull
  public final TextView lbTimeSpan;

  @NonNull
  public final TextView lbVal;

  private DialogVoiceRecordBinding(@NonNull LinearLayout rootView, @NonNull TextView btnOpen,
      @NonNull LinearLayout btnPlay, @NonNull TextView btnPlayImg, @NonNull TextView btnRecord,
      @NonNull TextView lbFile, @NonNull TextView lbTimeSpan, @NonNull TextView lbVal) {
    this.rootView = rootView;
    this.btnOpen = btnOpen;
    this.btnPlay = btnPlay;
    this.btnPlayImg = btnPlayImg;
    this.btnRecord = btnRecord;
    this.lbFile = lbFile;
    this.lbTimeSpan = lbTimeSpan;
    this.lbVal = lbVal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVoiceRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVoiceRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root is inflated without attaching. When attachToParent is true it is added to
    // parent explicitly, which must then be non-null.
    View root = inflater.inflate(R.layout.dialog_voice_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVoiceRecordBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out keeps id at the view that failed, checked in the order btnOpen, btnPlay,
    // btnPlayImg, btnRecord, lbFile, lbTimeSpan, lbVal.
    missingId: {
      id = R.id.btnOpen;
      TextView btnOpen = rootView.findViewById(id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      LinearLayout btnPlay = rootView.findViewById(id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnPlayImg;
      TextView btnPlayImg = rootView.findViewById(id);
      if (btnPlayImg == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      TextView btnRecord = rootView.findViewById(id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.lbFile;
      TextView lbFile = rootView.findViewById(id);
      if (lbFile == null) {
        break missingId;
      }

      id = R.id.lbTimeSpan;
      TextView lbTimeSpan = rootView.findViewById(id);
      if (lbTimeSpan == null) {
        break missingId;
      }

      id = R.id.lbVal;
      TextView lbVal = rootView.findViewById(id);
      if (lbVal == null) {
        break missingId;
      }

      // Succeeds only if rootView is a LinearLayout; otherwise the cast throws ClassCastException.
      return new DialogVoiceRecordBinding((LinearLayout) rootView, btnOpen, btnPlay, btnPlayImg,
          btnRecord, lbFile, lbTimeSpan, lbVal);
    }
    // Converts the failing ID into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
