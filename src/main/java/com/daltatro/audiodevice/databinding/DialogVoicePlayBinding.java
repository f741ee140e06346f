/*
 * Wraps the dialog_voice_play layout. bind resolves an inner LinearLayout, four TextViews and a
 * SeekBar by ID inside the root that inflate produced, and keeps them in public final fields. The
 * caller works through those fields and shows getRoot. Any missing ID aborts bind with a
 * NullPointerException naming that ID, so a returned instance always has all six views.
 */
package com.daltatro.audiodevice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daltatro.audiodevice.R;

public final class DialogVoicePlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, so the view found under btnPlay must be a LinearLayout. Any other
   * widget type there makes the assignment in bind throw ClassCastException.
   */
  @NonNull
  public final LinearLayout btnPlay;

  @NonNull
  public final TextView btnPlayImg;

  @NonNull
  public final TextView lbCurrVal;

  @NonNull
  public final TextView lbFile;

  @NonNull
  public final TextView lbTotalVal;

  @NonNull
  public final SeekBar seekbar;

  /**
   * Private: instances exist only after bind has verified that each view is present.
   */
  private DialogVoicePlayBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnPlay,
      @NonNull TextView btnPlayImg, @NonNull TextView lbCurrVal, @NonNull TextView lbFile,
      @NonNull TextView lbTotalVal, @NonNull SeekBar seekbar) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnPlayImg = btnPlayImg;
    this.lbCurrVal = lbCurrVal;
    this.lbFile = lbFile;
    this.lbTotalVal = lbTotalVal;
    this.seekbar = seekbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVoicePlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVoicePlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so root is the layout's top view. The explicit addView below
    // then needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_voice_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVoicePlayBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order btnPlay, btnPlayImg, lbCurrVal, lbFile, lbTotalVal, seekbar. id
    // always holds the current one, so a break reports exactly the view that failed.
    missingId: {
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

      id = R.id.lbCurrVal;
      TextView lbCurrVal = rootView.findViewById(id);
      if (lbCurrVal == null) {
        break missingId;
      }

      id = R.id.lbFile;
      TextView lbFile = rootView.findViewById(id);
      if (lbFile == null) {
        break missingId;
      }

      id = R.id.lbTotalVal;
      TextView lbTotalVal = rootView.findViewById(id);
      if (lbTotalVal == null) {
        break missingId;
      }

      id = R.id.seekbar;
      SeekBar seekbar = rootView.findViewById(id);
      if (seekbar == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout for this cast to succeed.
      return new DialogVoicePlayBinding((LinearLayout) rootView, btnPlay, btnPlayImg, lbCurrVal,
          lbFile, lbTotalVal, seekbar);
    }
    // getResourceName gives the readable name of the missing ID for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
