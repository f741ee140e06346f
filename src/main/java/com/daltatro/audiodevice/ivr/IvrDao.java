/*
 * Keeps the on-screen list of voice segments in step with the database. initData loads records
 * into the shared App.voiceIvrs list, sorts them by CreateTime and binds an adapter to the given
 * ListView. Adding a segment through the dialog puts a new record in both the list and the
 * database, then reloadList re-sorts and redraws. initData must run before reloadList or
 * onAddIvrClick, since both need the stored Activity.
 */
package com.daltatro.audiodevice.ivr;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.daltatro.audiodevice.App;
import com.daltatro.audiodevice.dialog.SingleLineDialog;
import com.daltatro.audiodevice.ivr.bean.VoiceIvrBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//语音片段数据中心类
public class IvrDao {
    private static IvrDao _instance = null;
    private static final String TAG = "IvrDao";
    private Activity mCtx = null;
    VoiceIvrAdapter ladapter = null;
    ListView mLvShow = null;
    /**
     * Holds the list object that App.voiceIvrs referred to when this instance was built;
     * getVoiceIVRs clears and refills that list in place, so the adapter sees reloaded data
     * without being rebuilt.
     */
    List<VoiceIvrBean> voiceIvrs = App.voiceIvrs;

    private IvrDao() {
    }

    //用于获取单例类的实例化对象
    public static IvrDao getInstance() {
        if (_instance == null) {
            _instance = new IvrDao();
        }
        return _instance;
    }

    public void initData(Activity act, ListView lvShow) {
        IvrDbManager.getInstance().getVoiceIVRs();
        mCtx = act;
        mLvShow = lvShow;
        sortVoiceIvrs(voiceIvrs);
        // The adapter is built on the UI thread, as ListView requires; the background thread only
        // posts that work.
        new Thread(() -> {
            act.runOnUiThread(() -> {
                ladapter = new VoiceIvrAdapter(mCtx, voiceIvrs);
                mLvShow.setAdapter(ladapter);
            });
        }).start();
    }

    void initIvr() {
    }

    //按创建时间升序排列
    void sortVoiceIvrs(List<VoiceIvrBean> list) {
        // Compares with < and == instead of subtracting, so a large gap between two long
        // timestamps cannot overflow an int result.
        Collections.sort(list, new Comparator<VoiceIvrBean>() {
            @Override
            public int compare(VoiceIvrBean a, VoiceIvrBean b) {
                if (a.CreateTime == b.CreateTime) {
                    return 0;
                } else if (a.CreateTime < b.CreateTime) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
    }

    //重新刷新列表
    public void reloadList() {
        sortVoiceIvrs(voiceIvrs);
        mCtx.runOnUiThread(() ->
        {
            // Selection is cleared before the redraw, since the re-sort may move another item
            // under the old selected index.
            clearListViewTag();//清空控件标注
            if (ladapter != null) {
                ladapter.notifyDataSetChanged(); //刷新列表
            }
        });
    }

    //清空控件标注
    void clearListViewTag() {
        // The adapter is made on a later UI turn than initData; until then there is nothing to
        // clear.
        if (ladapter != null)
            ladapter.selectIndex = -1;//清空标注
    }

    //添加语音片段按钮响应
    public void onAddIvrClick(View view) {
        if (this.mCtx == null) {
            return ;
        }
        SingleLineDialog dialog = new SingleLineDialog(this.mCtx, "请先输入语音片段名称");
        dialog.setPosBtnOnClickListener(v -> {
            String new_title = dialog.getInputText();
            if (!TextUtils.isEmpty(new_title)) {
                dialog.dismissDialog();
                // Index is one past the current count, e.g. 4 when three segments exist; the item
                // goes in at position 0, but reloadList re-sorts and moves it after every record
                // with a smaller CreateTime.
                VoiceIvrBean bean = new VoiceIvrBean(App.voiceIvrs.size() + 1, new_title);
                this.voiceIvrs.add(0,bean);
                IvrDbManager.getInstance().addIvrItem(bean);
                this.reloadList();
            } else {
                Toast.makeText(mCtx, "需要输入语音片段名称来唯一识别语音片段", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.showDialog();
    }

    //释放
    public void release() {
    }


}
