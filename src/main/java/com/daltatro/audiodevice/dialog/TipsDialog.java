package com.daltatro.audiodevice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltatro.audiodevice.R;

/**
 * Message dialog with ok and cancel buttons. Both dismiss by default, and the cancel button can
 * show an auto-dismiss countdown.
 */
public class TipsDialog {
    private static final String TAG = "TipsDialog";

    private AlertDialog dialog;

    private Activity context;

    private View dialogview;

    private TextView tips;

    private Button ok;
    private Button cancel;

    /**
     * TipsDialog对话框构建
     * @param context   上下文
     * @param resId     对话框标题或者提示文字
     */
    public TipsDialog(Context context,int resId) {
        // Resolves the title string before delegating, so resId must be a valid string resource.
        this(context,context.getResources().getString(resId));
    }

    /**
     * TipsDialog对话框构建
     * @param context   上下文
     * @param strTitle  对话框标题或者提示文字
     */
    public TipsDialog(Context context,String strTitle) {
        this.context = (Activity) context;

        Log.i(TAG, "TipsDialog---------Dialog is init");

        LayoutInflater layoutInflater = this.context.getLayoutInflater();
        dialogview = layoutInflater.inflate(R.layout.dialog_tips, null);

        tips = dialogview
                .findViewById(R.id.tips);
        ok = dialogview
                .findViewById(R.id.ok);
        cancel = dialogview
                .findViewById(R.id.cancel);

        dialog = new AlertDialog.Builder( this.context,R.style.AlertDialog)
          .create();
        dialog.setTitle(strTitle);
        dialog.setView(dialogview);

        dialog.setOnDismissListener(di -> {
            Log.i(TAG, "TipsDialog---------AlertDialog is dismiss");
        });

        ok.setOnClickListener(v -> dismissDialog());

        cancel.setOnClickListener(v -> dismissDialog());
    }

    /**
     * 设置提示信息
     * @param str   提示信息
     */
    public void setMsg(String str){
        tips.setText(str);
    }

    /**
     * 设置对话框取消事件
     * @param listener  取消事件
     */
    public void setOnDismissListener(View.OnClickListener listener){
        // Replaces the logging dismiss listener. The callback receives the ok button as its view,
        // whatever caused the dismissal.
        dialog.setOnDismissListener(dismissListener -> {
            listener.onClick(ok);
            Log.i(TAG, "TipsDialog---------AlertDialog is dismiss");
        });
    }

    /**
     * 设置确认按钮事件
     * @param ok            确认按钮文字
     * @param onClick       点击事件
     */
    public void setPosBtnOnClickListener(String ok, View.OnClickListener onClick){
        this.ok.setText(ok);
        this.ok.setOnClickListener(onClick);
    }

    /**
     * 设置取消按钮事件
     * @param cancel            取消按钮文字
     * @param onClick           点击事件
     */
    public void setNegBtnOnClickListener(String cancel, View.OnClickListener onClick){
        this.cancel.setText(cancel);
        this.cancel.setOnClickListener(onClick);
    }

    /**
     * Written by the tick thread; the UI thread is handed each value to show.
     */
    int iCancelCount = 0; // 取消倒计时

    Thread thCancelTick = null;

    /**
     * 设置取消事件和倒计时
     * @param strBtnName        取消按钮文字
     * @param onClick           取消事件
     * @param iCancelCountdown  倒计时
     */
    public void setNegBtnOnClickListener(final String strBtnName, View.OnClickListener onClick,int iCancelCountdown) {
        // A value of 0 or less sets the label and listener but starts no countdown.
        iCancelCount = iCancelCountdown;
        setNegBtnOnClickListener(strBtnName, onClick);
        // 若iCancelCount小于等于0,则不需要进行倒计时
        if (iCancelCount <= 0)
            return;
        thCancelTick = new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts down through 0 inclusive, so a start value of 3 shows 3, 2, 1, 0 at
                // one-second steps and then dismisses, about 4 seconds in all.
                while (iCancelCount >= 0) {
                    try {
                        // Interruption comes from dismissDialog: the dialog is closed already, so
                        // the countdown ends here.
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        return;
                    }
                    // The value of this step is handed to the UI thread before the decrement.
                    final int count = iCancelCount;
                    context.runOnUiThread(() ->
                            cancel.setText(strBtnName + "(" + count + ")"));
                    iCancelCount--;
                }
                // The countdown ran out: the dialog is dismissed on the UI thread.
                context.runOnUiThread(() -> {
                    dismissDialog();
                });
            }
        });
        thCancelTick.start();
    }

    /**
     * 设置按钮可见和隐藏
     * @param visible   是否可见
     */
    public void setBtnVisible(boolean visible){
        ok.setVisibility(visible ? View.VISIBLE : View.GONE);
        cancel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置确认按钮事件
     * @param onClick       Button点击事件
     */
    public void setPosBtnOnClickListener(View.OnClickListener onClick){
        ok.setOnClickListener(onClick);
    }

    /**
     * 设置取消事件
     * @param onClick       Button点击事件
     */
    public void setNegBtnOnClickListener(View.OnClickListener onClick){
        cancel.setOnClickListener(onClick);
    }

    /**
     * 设置提示按钮事件
     * @param onClick       提示按钮点击事件
     */
    public void setTipsOnClickListener(View.OnClickListener onClick){
        tips.setOnClickListener(onClick);
    }

    /**
     * 取消Dialog显示
     */
    public void dismissDialog(){
        // Stops the countdown before dismissing. The null check lets this run safely both without
        // a countdown and when called twice.
        if(thCancelTick != null) {
            thCancelTick.interrupt();
            thCancelTick = null;
        }
        dialog.dismiss();
    }

    /**
     * 显示Dialog
     */
    public void showDialog(){
        try {
            // A destroyed Activity would leak the window, so showing is skipped and only logged.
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
