/*
 * Shows a list of known audio devices for the user to pick one from. reloadListView copies the
 * entries of App.audio_Devices into a list of KeyValBean and writes the count into the title
 * label. It then hands the list, the ListView and _uuid to the AudioRemoteDao singleton, and
 * getSelectPhone reads the pick back from that singleton. The title reads "(0)" and no list is
 * handed over until reloadListView is called.
 */
package com.daltatro.audiodevice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daltatro.audiodevice.App;
import com.daltatro.audiodevice.R;
import com.daltatro.audiodevice.dao.AudioRemoteDao;
import com.daltatro.audiodevice.dao.KeyValBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SingleSelectDialog {
    private static final String TAG = "SingleSelectDialog";

    private AlertDialog dialog;

    private Activity context;

    private View dialogview;

    private Button ok;
    private Button cancel;

    private TextView lbTitlePhone;
    private TextView lbEmpty;

    ListView lvSingles;

    String strTitle = "";

    public SingleSelectDialog(Context context, String _strTitle,String _uuid) {
        this.context = (Activity) context;
        strTitle = _strTitle;
        // Field initializers, declared further down, run before this body, so this value is not
        // reset to an empty string.
        this._uuid = _uuid;

        Log.i(TAG, "SingleSelectDialog---------Dialog is init");

        LayoutInflater layoutInflater = this.context.getLayoutInflater();

        dialogview = layoutInflater.inflate(R.layout.dialog_single_select, null);
        ok = dialogview
                .findViewById(R.id.ok);
        cancel = dialogview
                .findViewById(R.id.cancel);
        lbTitlePhone = dialogview
                .findViewById(R.id.lbTitlePhone);

        lbEmpty = dialogview
                .findViewById(R.id.lbEmpty);

        lvSingles = dialogview
                .findViewById(R.id.lvSingles);
        // The ListView shows lbEmpty in its place whenever it has no items.
        lvSingles.setEmptyView(lbEmpty);

        dialog = new AlertDialog.Builder( this.context,R.style.AlertDialog).create();
        // The title goes into lbTitlePhone, not into the dialog's own title, with the item count
        // in brackets.
        lbTitlePhone.setText(strTitle+"("+0+")");
        dialog.setView(dialogview);

        dialog.setOnDismissListener(di -> {
            Log.i(TAG, "SingleSelectDialog---------AlertDialog is dismiss");
        });

        cancel.setOnClickListener(v -> dismissDialog());
    }

    List<KeyValBean> audioRemotes = new ArrayList<>();
    String _uuid = "";

    public void reloadListView() {
        // Cleared first so that repeated reloads do not duplicate entries. The same list instance
        // is refilled each time.
        audioRemotes.clear();
        HashMap<String, String> audio_Devices = App.audio_Devices;
        // A null or empty map leaves the list empty and the label at "(0)", while two devices give
        // the title followed by "(2)". HashMap order is unspecified, so item order may differ
        // between reloads.
        if (audio_Devices != null && audio_Devices.size() > 0) {
            Iterator<String> iterator = audio_Devices.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                audioRemotes.add(new KeyValBean(key, audio_Devices.get(key)));
            }
        }

        lbTitlePhone.setText(strTitle+"("+audioRemotes.size()+")");

        AudioRemoteDao.getInstance().initData(context, lvSingles, audioRemotes,_uuid);
    }

    /**
     * 获取选择结果
     */
    public String  getSelectPhone(){
        // This class keeps no selection of its own; the answer comes from the AudioRemoteDao
        // singleton.
        return AudioRemoteDao.getInstance().getSelectPhone();
    }

    /**
     * 设置确认按钮事件
     * @param strBtnName    按钮名称
     * @param onClick       Button点击事件
     */
    public void setPosBtnOnClickListener(String strBtnName, View.OnClickListener onClick){
        ok.setText(strBtnName);
        ok.setOnClickListener(onClick);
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
}
