/*
 * Captures 8 kHz mono 16-bit microphone audio on a background thread and cuts it into 320-byte
 * frames, which is 160 samples or 20 ms each. Each frame passes through optional echo
 * cancellation, MP3 capture and send-side gain, then goes to the RecordListener given in setup.
 * Playback runs the other way: play-side gain is applied, a copy joins the AudioEcho queue as the
 * far-end reference, and the frame goes to OpenPlayer. The option flags are static and are read on
 * every frame. setup should run before startRecord so the listener and context are set, and
 * recordLock and playLock keep each side's start and stop from overlapping.
 */
package com.dalvezo.rtclib.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dalvezo.rtclib.RecordListener;
import com.dalvezo.rtclib.codecs.AudioAgcPlay;
import com.dalvezo.rtclib.codecs.AudioAgcSend;
import com.dalvezo.rtclib.codecs.AudioEcho;
import com.dalvezo.rtclib.codecs.LameUtil;
import com.dalvezo.rtclib.codecs.OpenPlayer;

public class AudioProcessor {
    public static String TAG = "AudioProcess";
    public static boolean echoEnabled;
    public static boolean mp3Enabled;
    public static int agcPlayRatio = 0;
    public static int agcSendRatio = 0;

    private static AudioProcessor instance;
    private int minBufferSize;

    private AudioProcessor() {
    }

    public static AudioProcessor getInstance() {
        if (instance == null)
            instance = new AudioProcessor();
        return instance;
    }

    private AudioRecord audioRecord;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    Context context = null;
    private RecordListener recordListener = null;

    public void setup(Context context, RecordListener recordListener) {
        this.context = context;
        this.recordListener = recordListener;
    }

    private volatile boolean recording;
    private RecordThread recordThread = null;
    private Object recordLock = new Object();

    boolean muted = false;

    /**
     * frameBuffer is reused for every frame, so a listener has to copy any bytes it keeps past the
     * callback. silenceBuffer is never written and stays all zero.
     */
    byte[] frameBuffer = new byte[320];
    byte[] silenceBuffer = new byte[320];

    /**
     * Mute state updates even when already recording; recording is set before the lock and
     * cleared again when the start fails.
     */
    public void startRecord(boolean isMuted) {
        muted = isMuted;
        if (recording)
            return;
        recording = true;
        synchronized (recordLock) {
            try {
                // If either the recorder construction or startRecording throws, for example
                // because the recorder did not initialize, control lands in the catch below.
                minBufferSize = AudioRecord.getMinBufferSize(8000, channelConfig, audioFormat);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        8000, channelConfig,
                        audioFormat, minBufferSize);

                audioRecord.startRecording();

            } catch (Exception e) {
                recording = false;
                // The toast needs a Looper, so it runs on a new thread that calls Looper.prepare
                // and loop, and quits it once the toast has had its time.
                if (context == null)
                    return;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(context, "录音权限未授权，请先授权后再使用", Toast.LENGTH_SHORT).show();
                        new Handler(Looper.myLooper()).postDelayed(() -> Looper.myLooper().quitSafely(), 3500);
                        Looper.loop();
                    }
                }).start();
                return;
            }

            // The thread is created only after startRecording has succeeded, and it is started
            // inside the lock so stopRecord cannot run between its creation and its start.
            recordThread = new RecordThread();
            recordThread.start();
        }
    }

    public void stopRecord() {
        synchronized (recordLock) {

            Log.i(TAG, "stopRecord ");

            if (recording) {
                recording = false;
                // audioRecord.stop runs only while recording, but release runs whenever
                // audioRecord exists; the record thread is let finish its read first.
                audioRecord.stop();
                try {
                    if (recordThread != null) recordThread.join();
                } catch (InterruptedException ignored) {
                }
            }

            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }


    }

    /**
     * Works in place on frame. The echo step pulls one far-end frame per recorded frame, or
     * silence when the queue is empty, and passes that same frame to both the canceller and the
     * MP3 encoder. The MP3 encoder takes it as the left channel, with the recorded frame on the
     * right.
     */
    void processFrame(byte[] frame, int size) {

        if (frame == null)
            return;


        if (size <= 0)
            return;

        if (frame.length <= 0)
            return;

        //处理回声
        if (echoEnabled || mp3Enabled) {
            AudioEcho audioEcho = AudioEcho.peekInstance();
            if (audioEcho != null) {
                // hasQueue is false after AudioEcho.shutdown has cleared the queue, and then the
                // echo and MP3 steps are skipped.
                if (audioEcho.hasQueue()) {
                    byte[] byteRef = audioEcho.pullFrame();
                    if (echoEnabled) audioEcho.process(byteRef, frame);
                    if (mp3Enabled) LameUtil.encodeFrame(byteRef, frame);
                }
            }
        }

        //发送端音量调节
        if (agcSendRatio > 0) {
            // The gain stage gets a copy as input so that its input and output arrays are
            // different objects, with frame passed as the output. The listener then receives the
            // adjusted bytes.
            byte[] frameCopy = new byte[size];
            System.arraycopy(frame, 0, frameCopy, 0, size);
            AudioAgcSend.process(frameCopy, frame);
        }

        //发出录音数据
        if (recordListener != null) {
            recordListener.onRecordVoice(frame, size);
        }
    }

    private class RecordThread extends Thread {
        @Override
        public void run() {
            //提高线程优先级
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Each read asks for 320 bytes even though the buffer is minBufferSize long. read is
            // therefore at most 320, frames below is 1, and shorter or negative results are
            // dropped.
            byte buffer[] = new byte[minBufferSize];//用于从AudioRecord中获取源数据
            try {
                while (recording) {
                    int read = audioRecord.read(buffer, 0, 320);
                    if (read >= 320) {

                        // While muted, the silent buffer bypasses processFrame entirely. No
                        // far-end frame is pulled from the echo queue, and nothing reaches the MP3
                        // file.
                        if (muted == true) {

                            if (recordListener != null)
                                recordListener.onRecordVoice(silenceBuffer, 320);

                        } else {

                            //分割成多个poket
                            int frames = read / 320;
                            for (int x = 0; x < frames; x++) {

                                System.arraycopy(buffer, x * 320, frameBuffer, 0, 320);
                                processFrame(frameBuffer, 320);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AudioThread, Start Decoding, Exception here!" + Log.getStackTraceString(e));
            }

        }
    }


    //播放音频相关
    private Object playLock = new Object();
    boolean playing = false;

    //开始播放器
    public void startPlay() {
        // As in startRecord, playing is set before the lock. The player is opened for 8 kHz mono
        // with 160-sample frames, which matches the 320-byte frames. Far-end frames queued before
        // this start are cleared so they are not paired with new recordings.
        if (playing)
            return;
        playing = true;
        synchronized (playLock) {

            OpenPlayer.init(8000, 1, 160);

            //清空播放时的队列
            if (AudioEcho.peekInstance() != null)
                AudioEcho.peekInstance().clearQueue();
        }
    }

    //停止播放器
    public void stopPlay() {
        // Unlike stopRecord, this closes the player even when playback was not started.
        playing = false;
        synchronized (playLock) {

            Log.i(TAG, "stopPlay ");
            OpenPlayer.close();
        }
    }


    //播放音频
    public void playFrame(byte[] frame, int size) {

        //播放端音量调节
        if (agcPlayRatio > 0) {
            byte[] frameCopy = new byte[size];
            System.arraycopy(frame, 0, frameCopy, 0, size);
            AudioAgcPlay.process(frameCopy, frame);
        }

        //压入回声队列
        if (echoEnabled || mp3Enabled) {
            // A fresh copy is queued because the queue keeps the reference and the caller may
            // reuse frame.
            byte[] frameCopy = new byte[size];
            System.arraycopy(frame, 0, frameCopy, 0, size);

            AudioEcho audioEcho = AudioEcho.peekInstance();
            if (audioEcho != null)
                audioEcho.feed(frameCopy);
        }

        OpenPlayer.play(frame);
    }

}
