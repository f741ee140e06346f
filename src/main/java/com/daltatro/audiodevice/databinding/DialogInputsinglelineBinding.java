/*
 * Wraps the dialog_inputsingleline layout. inflate builds the tree and passes its root to bind,
 * which finds two buttons, a text view and an edit field by ID. The resulting object exposes those
 * four views as public final fields and the root through getRoot. bind throws instead of returning
 * when any of the four is absent.
 */
package com.daltatro.audiodevice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daltatro.audiodevice.R;

public final class DialogInputsinglelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final TextView erromsg;

  @NonNull
  public final EditText inputtext;

  @NonNull
  public final Button ok;

  /**
   * Reached only from bind, which has already confirmed that each argument is non-null.
   */
  private DialogInputsinglelineBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull TextView erromsg, @NonNull EditText inputtext, @NonNull Button ok) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.erromsg = erromsg;
    this.inputtext = inputtext;
    this.ok = ok;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputsinglelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputsinglelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout root itself. Attaching
    // is done explicitly below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_inputsingleline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputsinglelineBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so on a break it names the first missing view in the order
    // cancel, erromsg, inputtext, ok.
    missingId: {
      id = R.id.cancel;
      Button cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.erromsg;
      TextView erromsg = rootView.findViewById(id);
      if (erromsg == null) {
        break missingId;
      }

      id = R.id.inputtext;
      EditText inputtext = rootView.findViewById(id);
      if (inputtext == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = rootView.findViewById(id);
      if (ok == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout.
      return new DialogInputsinglelineBinding((LinearLayout) rootView, cancel, erromsg, inputtext,
          ok);
    }
    // Resolves the ID to its resource name so the exception message identifies which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
