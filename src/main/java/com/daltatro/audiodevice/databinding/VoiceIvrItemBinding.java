/*
 * Holds typed references to the views of the voice_ivr_item layout, whose root must be a
 * RelativeLayout. Both inflate overloads inflate the layout and pass the root to bind. bind looks
 * up each child by ID and throws on the first one that is absent. Otherwise it builds an instance
 * whose public final fields give direct access to the views.
 */
package com.daltatro.audiodevice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daltatro.audiodevice.R;

public final class VoiceIvrItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final TextView btnInject;

  @NonNull
  public final TextView btnIvrImport;

  @NonNull
  public final TextView btnIvrPlay;

  @NonNull
  public final TextView btnIvrRecord;

  @NonNull
  public final LinearLayout childs;

  @NonNull
  public final LinearLayout pnlIVR;

  @NonNull
  public final TextView txtIndex;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final LinearLayout voice;

  @NonNull
  public final TextView wavName;

  private VoiceIvrItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView btnDelete,
      @NonNull TextView btnInject, @NonNull TextView btnIvrImport, @NonNull TextView btnIvrPlay,
      @NonNull TextView btnIvrRecord, @NonNull LinearLayout childs, @NonNull LinearLayout pnlIVR,
      @NonNull TextView txtIndex, @NonNull TextView txtTitle, @NonNull LinearLayout voice,
      @NonNull TextView wavName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnInject = btnInject;
    this.btnIvrImport = btnIvrImport;
    this.btnIvrPlay = btnIvrPlay;
    this.btnIvrRecord = btnIvrRecord;
    this.childs = childs;
    this.pnlIVR = pnlIVR;
    this.txtIndex = txtIndex;
    this.txtTitle = txtTitle;
    this.voice = voice;
    this.wavName = wavName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, leaving the root detached for the caller to
   * place.
   */
  @NonNull
  public static VoiceIvrItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceIvrItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // Attachment is always left to the explicit addView below, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.voice_ivr_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceIvrItemBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so when a lookup returns null and the block is left
    // early, id still names the view that was missing. Lookups run in a fixed order, so only the
    // first absent view is reported.
    int id;
    missingId: {
      id = R.id.btnDelete;
      ImageView btnDelete = rootView.findViewById(id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnInject;
      TextView btnInject = rootView.findViewById(id);
      if (btnInject == null) {
        break missingId;
      }

      id = R.id.btnIvrImport;
      TextView btnIvrImport = rootView.findViewById(id);
      if (btnIvrImport == null) {
        break missingId;
      }

      id = R.id.btnIvrPlay;
      TextView btnIvrPlay = rootView.findViewById(id);
      if (btnIvrPlay == null) {
        break missingId;
      }

      id = R.id.btnIvrRecord;
      TextView btnIvrRecord = rootView.findViewById(id);
      if (btnIvrRecord == null) {
        break missingId;
      }

      id = R.id.childs;
      LinearLayout childs = rootView.findViewById(id);
      if (childs == null) {
        break missingId;
      }

      id = R.id.pnlIVR;
      LinearLayout pnlIVR = rootView.findViewById(id);
      if (pnlIVR == null) {
        break missingId;
      }

      id = R.id.txtIndex;
      TextView txtIndex = rootView.findViewById(id);
      if (txtIndex == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = rootView.findViewById(id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.voice;
      LinearLayout voice = rootView.findViewById(id);
      if (voice == null) {
        break missingId;
      }

      // The field is wavName, but the layout ID looked up is wav_name.
      id = R.id.wav_name;
      TextView wavName = rootView.findViewById(id);
      if (wavName == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. The cast throws ClassCastException if the
      // given root is not a RelativeLayout.
      return new VoiceIvrItemBinding((RelativeLayout) rootView, btnDelete, btnInject, btnIvrImport,
          btnIvrPlay, btnIvrRecord, childs, pnlIVR, txtIndex, txtTitle, voice, wavName);
    }
    // Turns the recorded ID into its full resource name for the message. For example, a missing
    // wav_name view is reported by that resource's name rather than by its raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
