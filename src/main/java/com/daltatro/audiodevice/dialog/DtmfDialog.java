/*
 * Shows a keypad dialog whose twelve keys each send one DTMF character through the AudioDeviceTcp
 * singleton. The constructor inflates dialog_dtmf, registers this object as the click listener of
 * every key and builds the AlertDialog. onClick maps the clicked view to its character by identity
 * and forwards it through sendDtmf. The context must be an Activity, and the keypad appears only
 * once showDialog is called.
 */
package com.daltatro.audiodevice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.daltatro.audiodevice.R;
import com.daltatro.localAudio.AudioDeviceTcp;

public class DtmfDialog implements View.OnClickListener{
    private static final String TAG = "DtmfDialog";

    private AlertDialog dialog;

    private Activity context;

    private View dialogview;

    private View btnDtmf1,btnDtmf2,btnDtmf3,
            btnDtmf4,btnDtmf5,btnDtmf6,
            btnDtmf7,btnDtmf8,btnDtmf9,
            btnDtmfx,btnDtmf0,btnDtmfy;

    public DtmfDialog(Context context,String title) {
        // The cast throws ClassCastException for a non-Activity context. The Activity is needed
        // for its layout inflater and for the isDestroyed check in showDialog.
        this.context = (Activity) context;
        Log.i(TAG, "DtmfDialog---------Dialog is init");

        LayoutInflater layoutInflater = this.context.getLayoutInflater();
        dialogview = layoutInflater.inflate(R.layout.dialog_dtmf, null);

        btnDtmf1 = dialogview.findViewById(R.id.btnDtmf1);
        btnDtmf2 = dialogview.findViewById(R.id.btnDtmf2);
        btnDtmf3 = dialogview.findViewById(R.id.btnDtmf3);
        btnDtmf4 = dialogview.findViewById(R.id.btnDtmf4);
        btnDtmf5 = dialogview.findViewById(R.id.btnDtmf5);
        btnDtmf6 = dialogview.findViewById(R.id.btnDtmf6);
        btnDtmf7 = dialogview.findViewById(R.id.btnDtmf7);
        btnDtmf8 = dialogview.findViewById(R.id.btnDtmf8);
        btnDtmf9 = dialogview.findViewById(R.id.btnDtmf9);
        btnDtmfx = dialogview.findViewById(R.id.btnDtmfx);
        btnDtmf0 = dialogview.findViewById(R.id.btnDtmf0);
        btnDtmfy = dialogview.findViewById(R.id.btnDtmfy);

        btnDtmf1.setOnClickListener(this);
        btnDtmf2.setOnClickListener(this);
        btnDtmf3.setOnClickListener(this);
        btnDtmf4.setOnClickListener(this);
        btnDtmf5.setOnClickListener(this);
        btnDtmf6.setOnClickListener(this);
        btnDtmf7.setOnClickListener(this);
        btnDtmf8.setOnClickListener(this);
        btnDtmf9.setOnClickListener(this);
        btnDtmfx.setOnClickListener(this);
        btnDtmf0.setOnClickListener(this);
        btnDtmfy.setOnClickListener(this);

        dialog = new AlertDialog.Builder( this.context,R.style.AlertDialog)
                .create();

        dialog.setTitle(title);
        dialog.setView(dialogview);

        dialog.setOnDismissListener(di -> {
            Log.i(TAG, "DtmfDialog---------AlertDialog is dismiss");
        });
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference against the stored buttons, so btnDtmfx sends "*" and
        // btnDtmfy sends "#". A view matching none of them sends nothing.
        if(v == btnDtmf1)sendDtmf("1");
        else if(v == btnDtmf2)sendDtmf("2");
        else if(v == btnDtmf3)sendDtmf("3");
        else if(v == btnDtmf4)sendDtmf("4");
        else if(v == btnDtmf5)sendDtmf("5");
        else if(v == btnDtmf6)sendDtmf("6");
        else if(v == btnDtmf7)sendDtmf("7");
        else if(v == btnDtmf8)sendDtmf("8");
        else if(v == btnDtmf9)sendDtmf("9");
        else if(v == btnDtmfx)sendDtmf("*");
        else if(v == btnDtmf0)sendDtmf("0");
        else if(v == btnDtmfy)sendDtmf("#");
    }

    /**
     * Sends one key per call, so pressing 1 then # makes two separate sendSendDtmf calls, "1" and
     * "#".
     */
    void sendDtmf(String c){
        AudioDeviceTcp.getInstance().sendSendDtmf(c);
    }

    /**
     * 取消Dialog显示
     */
    public void dismissDialog(){
        dialog.dismiss();
    }

    /**
     * 显示Dialog
     */
    public void showDialog(){
        try {
            // Skips show on a destroyed Activity, where adding the dialog window would fail. Any
            // other exception from show is printed and swallowed, so the caller gets no signal
            // that the dialog did not appear.
            if (!this.context.isDestroyed()) {
                dialog.show();
            } else {
                Log.i(TAG, "SystemInfo has leaked window");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
