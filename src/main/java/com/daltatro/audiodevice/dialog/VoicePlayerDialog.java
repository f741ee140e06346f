/*
 * Shows a dialog that plays a VoiceBean's audio frame by frame and tracks the position on a seek
 * bar. Showing the dialog starts playback: startPlay points the static JniTimer.OnEvent20ms hook
 * at onEvent20ms, and each tick pulls the bean's current frame into the shared AudioProcessor and
 * moves the bar once per second. The play button switches between startPlay and pausePlay, and
 * dragging the bar moves the bean's frame index. Dismissing pauses playback and rewinds the bean
 * to frame 0.
 */
package com.daltatro.audiodevice.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvezo.dialerdemo.JniTimer;
import com.dalvezo.rtclib.audio.AudioProcessor;
import com.daltatro.audiodevice.R;
import com.daltatro.bean.VoiceBean;
import com.daltatro.delegate.VoidEvent;

public class VoicePlayerDialog {
    private static final String TAG = "VoicePlayerDialog";
    /**
     * 上下文对象
     */
    private Activity context;
    private View dialogview;
    private TextView lbFile;
    private TextView lbTotalVal;
    private TextView lbCurrVal;
    private View btnPlay;
    private View btnPlayImg;
    private SeekBar seekbar;
    private AlertDialog dialog;

    /**
     * Bean being played; its curr_index is the frame position read and written by the seek bar,
     * the timer event and the completion handler.
     */
    VoiceBean _bean = null;

    /**
     * dialog的开关
     */
    public VoicePlayerDialog(final Activity context, final String title, VoiceBean bean) {
        _bean = bean;
        this.context = context;
        Log.i(TAG, "VoicePlayerDialog" + "---------" + "Dialog is init");
        dialogview = context.getLayoutInflater().inflate(R.layout.dialog_voice_play, null);
        seekbar = dialogview.findViewById(R.id.seekbar);
        lbFile = dialogview.findViewById(R.id.lbFile);
        lbTotalVal = dialogview.findViewById(R.id.lbTotalVal);
        lbCurrVal = dialogview.findViewById(R.id.lbCurrVal);
        btnPlay = dialogview.findViewById(R.id.btnPlay);
        btnPlayImg = dialogview.findViewById(R.id.btnPlayImg);

        // Every opening starts from the first frame; clearSecond is called with each reset of
        // curr_index in this class.
        if (bean != null) {
            bean.curr_index = 0;
            bean.clearSecond();
        }
        // 创建
        dialog = new AlertDialog
                .Builder(context, R.style.AlertDialog)
                .create();
        dialog.setTitle(title);
        dialog.setView(dialogview);
        dialog.setOnDismissListener(dialog->{
            pausePlay();
            if (bean != null) {
                bean.curr_index = 0;
                bean.clearSecond();
            }
            Log.i(TAG, "IVR文件["+(bean==null?"":bean.wav_name)+"]停止播放" + " 对话框已关闭");
            Log.i(TAG, "VoicePlayerDialog" + "---------" + "Dialog is Dismiss");
        });
        lbTotalVal.setText("");
        lbCurrVal.setText("");
        // Without a bean or audio data, the dialog shows only its title and empty labels; no seek,
        // button or show listeners are attached, so nothing plays.
        if(bean == null) return;
        if(bean.wavData == null) return;
        lbFile.setText("录音文件："+bean.wav_name);
        int maxSecond = bean.getMaxSecond();
        lbTotalVal.setText(maxSecond+"秒");
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                lbCurrVal.setText(progress+"秒");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                isSeekbarChanging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                isSeekbarChanging = false;
                int index = bar.getProgress();
                bean.clearSecond();
                // Converts seconds back to a frame index at 50 frames per second; dropping the
                // thumb at 7 gives frame 350, and the next tick plays from there.
                bean.curr_index = index * 50;
                lbCurrVal.setText(index+"秒");
            }
        });
        seekbar.setMax(maxSecond);

        btnPlay.setOnClickListener(view->{
            if(isPlay) pausePlay();
            else startPlay();
        });
        // Playback begins only once the dialog is actually shown, not when it is built.
        dialog.setOnShowListener(dialog_->{
            Log.i(TAG, "界面展示，IVR文件["+bean.wav_name+"]开始播放");
            startPlay();
        });

    }

    /**
     * Set while the user drags the bar, so the timer event does not overwrite the thumb position.
     */
    boolean isSeekbarChanging = false;
    boolean isPlay = false;

    void setBtnPlayView(boolean isPlay_) {
        // Playing shows the pause icon and stopped shows the play arrow.
        btnPlayImg.setBackgroundResource(isPlay_ ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        isPlay = isPlay_;
    }

    /**
     * The hook is assigned before the timer starts, so the first tick already has a handler.
     */
    void startPlay() {
        setBtnPlayView(true);
        JniTimer.OnEvent20ms = onEvent20ms;
        AudioProcessor.getInstance().startPlay();
        JniTimer.initTimerJava(18);
    }

    /**
     * Also runs from the dismiss listener, so closing the dialog stops the timer and audio output
     * whether or not playback was active.
     */
    void pausePlay() {
        setBtnPlayView(false);
        JniTimer.releaseTimerJava();
        JniTimer.OnEvent20ms = null;
        AudioProcessor.getInstance().stopPlay();
    }

    /**
     * Passed to the bean's getCurrBuffer on every tick as its completion callback.
     */
    VoidEvent onPlayFinished = () -> setOnCompletion();

    /**
     * Runs on each JniTimer tick; a null buffer skips playing a frame, but the once-per-second
     * check still runs.
     */
    VoidEvent onEvent20ms = () -> {
        if(_bean == null) return;
        byte[] buffer = _bean.getCurrBuffer(onPlayFinished);
        if(buffer != null) {
            AudioProcessor.getInstance().playFrame(buffer, buffer.length);
        }
        // 每满一秒刷新进度条
        if(_bean.isSecond()) context.runOnUiThread(() -> {
            // curr_index counts frames at 50 per second; for example, frame 275 shows as second 5.
            // The bar is left alone while the user drags it.
            if(!isSeekbarChanging) seekbar.setProgress(_bean.curr_index / 50);
        });
    };

    /**
     * 设置播放完毕
     */
    void setOnCompletion() {
        // 释放定时器
        JniTimer.releaseTimerJava();
        // 停止播放
        AudioProcessor.getInstance().stopPlay();
        // Rewinds the bean so the next startPlay begins at the start; view changes are posted to
        // the UI thread because this is reached from the timer event.
        if(_bean != null) {
            _bean.curr_index = 0;
            _bean.clearSecond();
        }
        context.runOnUiThread(() -> {
            Log.d(TAG, "IVR文件["+(_bean==null?"":_bean.wav_name)+"] 已播放完毕!");
            seekbar.setProgress(0);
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
        // A destroyed activity cannot host the dialog, so that case is only logged; any other
        // exception from show is printed, not thrown.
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
