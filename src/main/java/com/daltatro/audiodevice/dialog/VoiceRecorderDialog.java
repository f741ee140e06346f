/*
 * Shows a dialog that records audio into a VoiceBean's WAV file and can play the recording back.
 * startRecord registers audioEvent with the shared AudioProcessor. audioEvent appends each PCM
 * frame to record_buffer and updates an hh:mm:ss label every 50 frames. stopRecord detaches it,
 * and saveWavToFile writes the WAV file and hands the raw PCM to the bean. Playback works as in
 * VoicePlayerDialog, driven by the static JniTimer.OnEvent20ms hook and the bean's frame index.
 * Dismissing runs the stop-and-save step, pauses playback and then calls the optional close
 * listener.
 */
package com.daltatro.audiodevice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalvezo.dialerdemo.JniTimer;
import com.dalvezo.rtclib.RecordListener;
import com.dalvezo.rtclib.audio.AudioProcessor;
import com.daltatro.audiodevice.App;
import com.daltatro.audiodevice.R;
import com.daltatro.audiodevice.dao.PcmToWavUtil;
import com.daltatro.bean.VoiceBean;
import com.daltatro.delegate.VoidEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class VoiceRecorderDialog {
    private static final String TAG = "VoiceRecorderDialog";
    /**
     * 上下文对象
     */
    private Activity context;
    private View dialogview;
    private TextView lbTimeSpan;
    private TextView lbVal;
    private TextView lbFile;
    TextView btnRecord;
    TextView btnOpen;
    View btnPlay;
    View btnPlayImg;
    private AlertDialog dialog;

    VoiceBean _bean = null;

    /**
     * dialog的开关
     */
    public VoiceRecorderDialog(Activity context, String title, VoiceBean bean, View.OnClickListener closeEvent) {
        _bean = bean;
        this.context = context;
        Log.i(TAG, "VoiceRecorderDialog" + "---------" + "Dialog is init");
        dialogview = context.getLayoutInflater().inflate(R.layout.dialog_voice_record, null);
        lbTimeSpan = dialogview.findViewById(R.id.lbTimeSpan);
        lbVal = dialogview.findViewById(R.id.lbVal);
        lbFile = dialogview.findViewById(R.id.lbFile);
        btnRecord = dialogview.findViewById(R.id.btnRecord);
        btnOpen = dialogview.findViewById(R.id.btnOpen);
        btnPlay = dialogview.findViewById(R.id.btnPlay);
        btnPlayImg = dialogview.findViewById(R.id.btnPlayImg);

        // Starts hidden; showBtnOpen only posts its change through runOnUiThread, so this is the
        // state the view has until that runs.
        btnOpen.setVisibility(View.GONE);

        if(bean!=null) {
            bean.curr_index = 0;
            bean.clearSecond();
        }
        showBtnOpen();
        // 创建
        dialog = new AlertDialog
                .Builder(context, R.style.AlertDialog)
                .create();
        dialog.setTitle(title);
        dialog.setView(dialogview);
        // Stopping the recording first writes any captured audio before playback is halted and the
        // caller's listener runs; the listener receives btnPlay as its view argument.
        dialog.setOnDismissListener(dialog->{
            stopRecord();
            pausePlay();
            Log.i(TAG, "IVR文件["+(bean==null?"":bean.wav_name)+"]停止录音" + " 对话框已关闭");
            Log.i(TAG, "VoiceRecorderDialog" + "---------" + "Dialog is Dismiss");
            if(closeEvent != null)
                closeEvent.onClick(btnPlay);
        });
        lbTimeSpan.setText("00:00:00");

        // Without a bean no button listeners are attached, so record, play and open do nothing.
        if(bean == null) return;
        lbFile.setText("录音文件："+bean.wav_name);
        lbVal.setText("0/"+bean.getMaxSecond()+"秒");
        btnPlay.setOnClickListener(view -> {
            if(isPlay) pausePlay();
            else startPlay();
        });
        btnRecord.setOnClickListener(view -> {
            if(isRecord) stopRecord();
            else startRecord();
        });
        btnOpen.setOnClickListener(view -> {
            openFileInFileManager();
        });
        dialog.setOnShowListener(d->{});

    }

    /**
     * dialog的开关
     */
    public VoiceRecorderDialog(Activity context, String title, VoiceBean bean) {
        // Same dialog with no close listener.
        this(context, title, bean, null);
    }

    boolean isRecord = false;

    void setBtnRecordView(boolean isRecord_) {
        btnRecord.setText(isRecord_ == false ?"开始录音":"停止录音");
        isRecord = isRecord_;
    }

    //  录音缓存
    ByteArrayOutputStream record_buffer = new ByteArrayOutputStream();
    // 录音计数
    int curr_record_count = 0;
    /**
     * This is called once per recorded frame with the byte count in len; 50 calls make one
     * second.
     */
    RecordListener audioEvent = (data, len) -> {
        // Only the first len bytes of data are kept; the buffer grows until startRecord resets it,
        // so a whole recording is held in memory.
        record_buffer.write(data, 0, len);
        curr_record_count++;
        // 每满一秒刷新录音时长
        if(curr_record_count%50==0) {
            // For example, 9050 frames gives span 181, shown as 00:03:01.
            int span = curr_record_count/50;
            int hh = span/3600;
            int mm = (span%3600)/60;
            int ss = span%60;
            // hh, mm and ss are effectively final locals, which lets the posted lambda capture
            // them; the label is a view and must be set on the UI thread.
            context.runOnUiThread(() -> {
                lbTimeSpan.setText(String.format("%02d:%02d:%02d",hh, mm, ss));
            });
        }
    };
    /**
     * Resets the frame count, label and buffer before registering audioEvent, so a new recording
     * never appends to the previous one.
     */
    void startRecord() {
        // 录音计数
        curr_record_count = 0;
        lbTimeSpan.setText("00:00:00");
        setBtnRecordView(true);
        record_buffer.reset();
        AudioProcessor.getInstance().setup(context, audioEvent);
        AudioProcessor.getInstance().startRecord(false);
    }

    // 将录音pcm缓存保存为wav
    void stopRecord() {
        setBtnRecordView(false);
        AudioProcessor.getInstance().stopRecord();
        // setup with a null listener detaches audioEvent once recording has stopped; saving then
        // reads whatever record_buffer holds.
        AudioProcessor.getInstance().setup(context, null);
        saveWavToFile();
    }

    void saveWavToFile() {
        byte[] wavData = record_buffer.toByteArray();
        // An empty buffer, such as after a dismiss with no recording made, leaves the file, labels
        // and open button unchanged.
        if(wavData!=null && wavData.length>0) {
            File path = new File(App.IvrFolderPath);
            if(!path.exists())
                path.mkdirs();
            PcmToWavUtil.getInstance()
                    .pcmToWav(wavData, _bean.wav_path);
            if(_bean != null) {
                // The bean keeps the raw PCM, not the WAV bytes, so later playback frames come
                // from the new recording.
                _bean.wavData = wavData;
                lbFile.setText("录音文件："+_bean.wav_name);
                // Seconds are bytes divided by frame size, then by 50 frames per second,
                // truncated; with pack_size 320 and 170000 bytes that is 531 frames, shown as 0/10
                // seconds.
                int seconds = _bean.wavData.length/_bean.pack_size/50;
                lbVal.setText("0/"+seconds+"秒");
            }
            showBtnOpen();
        }
    }


    ///
    /// 判断文件是否存在,存在则显示btnOpen,否则隐藏
    ///
    void showBtnOpen() {
        // The file check runs on the calling thread; only the visibility change is posted to the
        // UI thread.
        boolean isvisible = _bean != null && new File(_bean.wav_path).exists();
        context.runOnUiThread(() -> {
            btnOpen.setVisibility(isvisible?View.VISIBLE:View.GONE);
        });
    }
    void openFileInFileManager() {
        File path = new File(App.IvrFolderPath);
        if(!path.exists())
            path.mkdirs();
        File file = new File(_bean.wav_path);
        if(!file.exists()) return;
        Intent openFileIntent = new Intent();
        openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openFileIntent.setAction(Intent.ACTION_VIEW);
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file);
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openFileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            fileUri = Uri.fromFile(file);
        }
        openFileIntent.setDataAndType(fileUri, "audio/wav");
        Log.i(TAG, "通过文件管理器打开路径: " + file.getAbsolutePath());
        // If no installed app handles audio/wav, startActivity throws and a toast is shown
        // instead.
        try {
            context.startActivity(openFileIntent);
        } catch (Exception e) {
            Toast.makeText(context, "没有找到文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    boolean isPlay = false;
    void setBtnPlayView(boolean isPlay_) {
        btnPlayImg.setBackgroundResource(isPlay_ ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        isPlay = isPlay_;
    }

    void startPlay() {
        setBtnPlayView(true);
        JniTimer.OnEvent20ms = onEvent20ms;
        AudioProcessor.getInstance().startPlay();
        JniTimer.initTimerJava(18);
    }

    /**
     * Blocks the calling thread for 100 ms after stopping output; the play button and dismiss
     * listener that call this run on the UI thread.
     */
    void pausePlay() {
        setBtnPlayView(false);
        JniTimer.releaseTimerJava();
        JniTimer.OnEvent20ms = null;
        AudioProcessor.getInstance().stopPlay();
        try {
            Thread.sleep(100);
        }
        catch (Exception exp_) {}
    }

    VoidEvent onPlayFinished = () -> setOnCompletion();

    VoidEvent onEvent20ms = () -> {
        if(_bean == null) return;
        // The total is read on each tick, so the label's denominator follows the bean's current
        // data.
        int seconds = _bean.getMaxSecond();
        byte[] buffer = _bean.getCurrBuffer(onPlayFinished);
        if(buffer != null) {
            AudioProcessor.getInstance().playFrame(buffer, buffer.length);
        }
        // 每满一秒刷新播放进度
        if(_bean.isSecond()) {
            context.runOnUiThread(() -> {
                lbVal.setText((_bean.curr_index / 50)+"/"+seconds+"秒");
            });
        }
    };

    /**
     * 设置播放完毕
     */
    void setOnCompletion() {
        // Clears the hook before releasing the timer and stopping output.
        JniTimer.OnEvent20ms = null;
        // 释放定时器
        JniTimer.releaseTimerJava();
        // 停止播放
        AudioProcessor.getInstance().stopPlay();
        // The bean reset and label update run together on the UI thread; the total is recomputed
        // from wavData as in saveWavToFile, so 160000 bytes at pack_size 320 shows 0/10 seconds.
        context.runOnUiThread(() -> {
            Log.d(TAG, "IVR文件["+(_bean==null?"":_bean.wav_name)+"] 已播放完毕!");
            _bean.curr_index = 0;
            _bean.clearSecond();
            int seconds = _bean.wavData.length/_bean.pack_size/50;
            lbVal.setText("0/"+seconds+"秒");
            setBtnPlayView(false);
        });
    }

    /**
     * 关闭对话框
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * 显示
     */
    public void showDialog() {
        // A destroyed activity is only logged rather than shown, and exceptions from show are
        // printed instead of propagating to the caller.
        try {
            // 显示
            if (!this.context.isDestroyed()) {
                dialog.show();
            } else {
                Log.i(TAG, "SystemInfo has leaked window");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
