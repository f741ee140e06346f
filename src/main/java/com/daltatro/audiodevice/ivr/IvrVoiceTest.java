/*
 * Plays one VoiceBean by sending its audio packet by packet over UdpAudioListener on a JNI timer
 * tick. playIvr stops any earlier playback, rewinds the bean, installs the tick callback and then
 * starts the timer. The bean itself signals the end, which tears down the timer and restores
 * normal UDP injection.
 */
package com.daltatro.audiodevice.ivr;

import com.dalvezo.dialerdemo.JniTimer;
import com.dalvezo.rtclib.audio.AudioProcessor;
import com.daltatro.audiodevice.App;
import com.daltatro.bean.VoiceBean;
import com.daltatro.delegate.VoidEvent;
import com.daltatro.localAudio.UdpAudioListener;

public class IvrVoiceTest {
    private static final String TAG = "IvrVoiceTest";
    private static IvrVoiceTest _instance = null;
    private VoiceBean bean = App.IvrVoice;

    private IvrVoiceTest() {
    }

    //用于获取单例类的实例化对象
    public static IvrVoiceTest getInstance() {
        if (_instance == null) {
            _instance = new IvrVoiceTest();
        }
        return _instance;
    }

    //开始播放语音
    public void playIvr(final VoiceBean voice) {
        this.bean = voice;
        if (bean == null) {
            return;
        }
        // Kept on for the whole playback and switched off only in the completion callback.
        UdpAudioListener.getInstance().setOnlyLocalInject(true);
        pausePlay();
        if (this.bean != null) {
            this.bean.curr_index = 0;
            this.bean.clearSecond();
        }
        JniTimer.OnEvent20ms = new VoidEvent() {
            @Override
            public void callback() {
                if (bean == null) {
                    return;
                }
                // For a bean of N packets, ticks 1 to N return packets 0 to N-1; tick N+1 returns
                // null and runs this callback.
                byte[] rtp_buffer = bean.getCurrBuffer(new VoidEvent() {
                    @Override
                    public void callback() {
                        JniTimer.OnEvent20ms = null;//取消定时器回调函数
                        JniTimer.releaseTimerJava();//取消定时器
                        AudioProcessor.getInstance().stopPlay();
                        if (bean != null) {
                            bean.curr_index = 0;//复原
                            bean.clearSecond();
                        }
                        UdpAudioListener.getInstance().setOnlyLocalInject(false);
                    }
                });
                if (rtp_buffer == null) {
                    return;
                }
                UdpAudioListener.getInstance().sendRtpData(rtp_buffer, rtp_buffer.length);
            }
        };
        // The callback is set before the timer starts, so the first tick already has a handler.
        AudioProcessor.getInstance().startPlay();//开始播放
        JniTimer.initTimerJava(18);//初始化定时器
    }

    //暂停播放语音
    void pausePlay() {
        JniTimer.OnEvent20ms = null;
        JniTimer.releaseTimerJava();
        AudioProcessor.getInstance().stopPlay();
    }
}
