/*
 * Wraps an AlertDialog holding a single text field, an error label and OK and cancel buttons from
 * dialog_inputsingleline. Every constructor funnels into the (Context, String, boolean) one. That
 * constructor casts the context to an Activity, inflates the view and makes cancel dismiss the
 * dialog. Callers then attach the OK action with setPosBtnOnClickListener and may shape the field
 * with setInputType, setInputLength and setInputText. They call showDialog and read the result
 * with getInputText inside their OK handler.
 */
package com.daltatro.audiodevice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltatro.audiodevice.R;

public class SingleLineDialog {
    private static final String TAG = "SingleLineDialog";

    private AlertDialog dialog;

    private Activity context;

    private View dialogview;

    private Button ok;
    private Button cancel;

    private boolean isPwd = false;

    private TextView errmsg;

    private EditText inputtext;

    /**
     * SingleLineDialog对话框构造函数
     * @param context   上下文
     * @param strTitle  对话框标题
     */
    public SingleLineDialog(Context context,String strTitle) {
        this(context,strTitle,false);
    }

    /**
     * SingleLineDialog对话框构造函数
     * @param context   上下文
     * @param resId     对话框标题
     * @param isPwd     是否是密码模式
     */
    public SingleLineDialog(Context context,int resId,boolean isPwd) {
        // getString throws Resources.NotFoundException if resId is not a string resource, before
        // any view is built.
        this(context,context.getResources().getString(resId),isPwd);
    }

    /**
     * SingleLineDialog对话框构造函数
     * @param context   上下文
     * @param resId     对话框标题
     */
    public SingleLineDialog(Context context,int resId) {
        this(context,context.getResources().getString(resId),false);
    }

    /**
     * SingleLineDialog对话框构造函数
     * @param context   上下文
     * @param strTitle  对话框标题
     * @param isPwd     是否是密码模式
     */
    public SingleLineDialog(Context context,String strTitle,boolean isPwd) {
        this.context = (Activity) context;
        this.isPwd = isPwd;

        Log.i(TAG, "SingleLineDialog---------Dialog is init");

        LayoutInflater layoutInflater = this.context.getLayoutInflater();
        // Opens an AlertDialog that is used to ask for input from the user
        dialogview = layoutInflater.inflate(R.layout.dialog_inputsingleline, null);
        ok = dialogview
                .findViewById(R.id.ok);
        cancel = dialogview
                .findViewById(R.id.cancel);
        errmsg = dialogview
                .findViewById(R.id.erromsg);
        inputtext = dialogview
                .findViewById(R.id.inputtext);
        dialog = new AlertDialog.Builder( this.context,R.style.AlertDialog)
          .create();
        dialog.setTitle(strTitle);
        dialog.setView(dialogview);

        dialog.setOnDismissListener(di -> {
            Log.i(TAG, "SingleLineDialog---------AlertDialog is dismiss");
        });

        // Default cancel behaviour. setNegBtnOnClickListener replaces this listener, so a
        // replacement must call dismissDialog itself if the dialog should close.
        cancel.setOnClickListener(v -> dismissDialog());
    }

    /**
     * 设置确认按钮事件
     * @param strBtnName    按钮名称
     * @param onClick       Button点击事件
     */
    public void setPosBtnOnClickListener(String strBtnName, View.OnClickListener onClick){
        // OK has no listener until one is set here, and the dialog does not close on OK by itself.
        // The handler decides whether to dismiss, for example after checking getInputText and
        // calling setErrMsgAndShow on failure.
        ok.setText(strBtnName);
        ok.setOnClickListener(onClick);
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
     * 清空输入框内容
     */
    public void clearInputText(){
        inputtext.setText("");
    }

    /**
     * 设置输入框的默认文字，并将光标移动到文字末尾
     * @param str   默认文字字符串
     */
    public void setInputText(String str){
        // null leaves the current text untouched. Otherwise the cursor is placed after the last
        // character, so "abc" puts it at index 3.
        if(str != null) {
            inputtext.setText(str);
            inputtext.setSelection(str.length());
        }
    }

    /**
     * 设置错误信息并显示错误信息栏
     * @param str   错误信息字符串
     */
    public void setErrMsgAndShow(String str){
        errmsg.setText(str);
        // No method here hides the label again, so once shown it stays visible with its last
        // message until that message is overwritten.
        errmsg.setVisibility(View.VISIBLE);
    }

    /**
     * 获取输入内容
     * @return  返回输入内容
     */
    public String getInputText(){
        return inputtext.getText().toString();
    }

    /**
     * 设置是否支持点击获取焦点
     * @param flag  是否支持
     */
    public void focusInputText(boolean flag){
        // Both flags are set so that false blocks focus from keys and touch alike. Only true also
        // requests focus right away.
        inputtext.setFocusable(flag);
        inputtext.setFocusableInTouchMode(flag);
        if(flag){
            inputtext.requestFocus();
        }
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
            if (!this.context.isDestroyed()) {
                dialog.show();
            } else {
                Log.i(TAG, "SystemInfo has leaked window");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 设置输入框类型
     * @param inputType 输入类型
     */
    public void setInputType(int inputType){
        inputtext.setInputType(inputType);
    }

    /**
     * 设置输入框最大长度
     * @param inputLength   输入最大长度
     */
    public void setInputLength(int inputLength){
        // setFilters replaces the whole filter array, so any filter set earlier on the field is
        // dropped. For example, a length of 6 refuses the seventh character typed.
        inputtext.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(inputLength)
        });
    }

    /**
     * 获取输入框对象
     * @return 返回输入框对象
     */
    public EditText getEditText(){
        return inputtext;
    }

    /**
     * 获取确认按钮对象
     * @return 返回确认按钮对象
     */
    public Button getOkButton(){
        return ok;
    }

    public void setPwd(boolean _isPwd){
        this.isPwd = _isPwd;
    }
}
