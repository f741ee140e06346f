/*
 * Holds the echo-canceller singleton and a queue of played frames that serves as its far-end
 * reference. AudioProcessor.playFrame feeds copies into the queue, and processFrame pulls one
 * frame per recorded frame for the canceller and LameUtil. getInstance creates the instance and
 * starts whichever of echo cancellation, MP3 capture and the two gain stages the static
 * AudioProcessor flags request, so those flags have to be set before it runs. release tears all of
 * these down through shutdown. peekInstance never creates anything, so its callers do nothing
 * until getInstance has run.
 */
package com.dalvezo.rtclib.codecs;

import com.dalvezo.rtclib.audio.AudioProcessor;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioEcho {

    static
    {
        System.loadLibrary("AudioEcho");
    }

    //回声消除实例
    private static AudioEcho instance  = null;

    private boolean initialized = false;

    private EchoQueue queue = null;

    private native int Init(int frameSize, int sampleRate, int filterLength, int delayMs);
    private native int Run(byte[] frame_out, byte[] frame_in);
    private native int UnInit();

    private class EchoQueue{

        private Object lock = new Object();
        /**
         * Unbounded: each fed frame stays until a recorded frame pulls it or clearQueue runs.
         */
        private LinkedBlockingQueue<byte[]> queue;
        public EchoQueue() {
            queue = new LinkedBlockingQueue<byte[]>();
        }

        public void push(byte[] frame) {
            synchronized (lock) {
                queue.add(frame);
            }
        }

        public byte[] pop() {
            synchronized (lock) {
                // An empty queue yields the shared silent frame instead of null, so callers always
                // get an array.
                if (queue.isEmpty())
                    return silence;
                return queue.poll();
            }
        }

        public void clear() {
            synchronized (lock) {
                queue.clear();
            }
        }

        public boolean isEmpty(){
            synchronized (lock) {
                return queue.isEmpty();
            }
        }
    }

    private byte silence[] = null;
    private AudioEcho() {
        //创建静音帧
        silence = new byte [320];
        Arrays.fill(silence, (byte) 0);
    }

    private void createQueue(){
        queue = new EchoQueue();
    }

    public static synchronized AudioEcho getInstance() {
        if (instance == null)
            instance = new AudioEcho();


        if(AudioProcessor.echoEnabled) {
            if (!instance.initialized)
                instance.initEcho();
        }

        // Each stage is checked separately on every call. A gain stage whose ratio is 0 stays
        // uninitialized and is retried on the next call.
        if (AudioProcessor.mp3Enabled && !LameUtil.isStarted())
            LameUtil.start(8000);

        if(!AudioAgcPlay.isInitialized())
            AudioAgcPlay.initWithRatio(8000, AudioProcessor.agcPlayRatio);

        if(!AudioAgcSend.isInitialized())
            AudioAgcSend.initWithRatio(8000, AudioProcessor.agcSendRatio);

        if(instance.queue == null)
            instance.createQueue();

        return instance;
    }

    //有可能获取不到，因为是独立的模块
    public static AudioEcho peekInstance(){

        return instance;
    }

    /**
     * Synchronized with getInstance, so creation and teardown do not interleave.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.shutdown();
        }
        instance = null;
    }

    //是否存在队列
    public boolean hasQueue(){
        if(queue == null)
            return false;
        else
            return true;
    }

    public boolean initEcho(){

        // 160 samples at 8000 Hz is 20 ms, the same as one 320-byte recorded frame.
        return initOnce(160, //默认回声处理片大小
                8000,  //默认回声及录音采集频率
                12,  //默认回声收敛级别
                180);  //默认回声延迟时间，ms为单位

    }

    private boolean initOnce(int frameSize,int sampleRate,int filterLength,int delayMs) {
        synchronized (this) {

            if (initialized)
                return false;

            Init(frameSize,
                    sampleRate,
                    filterLength,
                    delayMs);

            initialized = true;
            return true;
        }
    }

    public boolean shutdown() {

        synchronized (this) {

            if (initialized) {

                initialized = false;
                UnInit();
            }

        }

        // This clears the queue before LameUtil.stop runs, so that call finds isQueueEmpty true
        // and goes straight to flushing.
        queue = null;

        LameUtil.stop();

        AudioAgcPlay.release();

        AudioAgcSend.release();

        return true;
    }

    public int process(byte[] frame_in, byte[] frame_out) {

        synchronized (this) {

            if (!initialized)
                return 0;

            // The native return value is ignored, and this method always returns 0.
            Run(frame_in, frame_out);
            return 0;
        }
    }

    public void feed(byte[] frame_out) {
        // Read once: shutdown may clear the field from another thread.
        EchoQueue queue = this.queue;
        if (queue != null)
            queue.push(frame_out);
    }

    public byte[] pullFrame() {
        EchoQueue queue = this.queue;
        if (queue != null)
            return queue.pop();

        //no queue, return chunk of 0
        return silence;
    }

    public void clearQueue() {
        if (queue != null)
            queue.clear();
    }

    public boolean isQueueEmpty(){
        if (queue != null)
            return queue.isEmpty();
        else
            return true;
    }


}
