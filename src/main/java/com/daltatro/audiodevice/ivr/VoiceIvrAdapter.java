/*
 * Binds the list of IVR voice segments to rows showing index, title and WAV name; tapping a row
 * makes it the only one that shows its action panel. The actions record, import, preview, inject
 * into a live call or delete one segment, and changes are saved through IvrDbManager. An import
 * works through App: the segment's voice and a save callback are placed in App fields before the
 * picker opens.
 */
package com.daltatro.audiodevice.ivr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daltatro.audiodevice.App;
import com.daltatro.audiodevice.MainActivity;
import com.daltatro.audiodevice.databinding.VoiceIvrItemBinding;
import com.daltatro.audiodevice.dialog.TipsDialog;
import com.daltatro.audiodevice.dialog.VoicePlayerDialog;
import com.daltatro.audiodevice.dialog.VoiceRecorderDialog;
import com.daltatro.audiodevice.ivr.bean.VoiceIvrBean;

import java.util.List;

//语音片段列表适配器：点击一行选中并显示其操作按钮
public class VoiceIvrAdapter extends BaseAdapter {
    private final Activity mCtx;
    private final List<VoiceIvrBean> voiceIvrs;
    /**
     * -1 means no row is expanded. It is reset after a removal because the positions shift.
     */
    public int selectIndex = -1;

    public VoiceIvrAdapter(Activity act, List<VoiceIvrBean> list) {
        mCtx = act;
        voiceIvrs = list;
    }

    @Override
    public int getCount() {
        return voiceIvrs.size();
    }

    @Override
    public Object getItem(int position) {
        return voiceIvrs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VoiceIvrItemBinding item = convertView == null
                ? VoiceIvrItemBinding.inflate(mCtx.getLayoutInflater(), parent, false)
                : VoiceIvrItemBinding.bind(convertView);
        VoiceIvrBean bean = voiceIvrs.get(position);
        item.txtIndex.setText(String.valueOf(bean.Index));
        item.txtTitle.setText(bean.Title);
        item.wavName.setText(bean.voice.wav_name);
        // Views are recycled, so the visibility is set on every bind, not only for the selected
        // row.
        item.childs.setVisibility(position == selectIndex ? View.VISIBLE : View.GONE);
        // All listeners are attached again on each bind, so a recycled view acts on the bean that
        // is now at this position.
        item.getRoot().setOnClickListener(v -> {
            selectIndex = position;
            notifyDataSetChanged();
        });
        // 录制：关闭录音框时保存语音片段
        item.btnIvrRecord.setOnClickListener(v -> new VoiceRecorderDialog(mCtx, "录制语音片段：" + bean.Title,
                bean.voice, closeView -> IvrDbManager.getInstance().updateIvrItem(bean)).showDialog());
        // 导入：与开场白导入相同，结果写入该语音片段
        item.btnIvrImport.setOnClickListener(v -> {
            // Both App fields are set before the picker starts, so the result handled for
            // PICK_WAV_FILE goes into this segment's voice and is then saved.
            App.IvrVoiceDynamic = bean.voice;
            App.OnIvrImportAtvCallback = () -> IvrDbManager.getInstance().updateIvrItem(bean);
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("audio/wav");
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            mCtx.startActivityForResult(pickIntent, MainActivity.PICK_WAV_FILE);
        });
        item.btnIvrPlay.setOnClickListener(v -> new VoicePlayerDialog(mCtx, "试听语音片段：" + bean.Title, bean.voice).showDialog());
        // 注入通话：仅通话中
        item.btnInject.setOnClickListener(v -> {
            // Outside a connected call, the tap does nothing.
            if (App.isCallConnected) IvrVoiceTest.getInstance().playIvr(bean.voice);
        });
        item.btnDelete.setOnClickListener(v -> {
            TipsDialog tips = new TipsDialog(mCtx, "删除语音片段");
            tips.setMsg("确定删除语音片段[" + bean.Title + "]？");
            tips.setPosBtnOnClickListener("删除", okView -> {
                tips.dismissDialog();
                // The segment is deleted from storage first, then from the list behind this
                // adapter; the selection is cleared before the refresh.
                IvrDbManager.getInstance().deleteIvrItem(bean);
                voiceIvrs.remove(bean);
                selectIndex = -1;
                notifyDataSetChanged();
            });
            tips.showDialog();
        });
        return item.getRoot();
    }
}
