/*
 * Static wrapper for native gain control on played audio, from the AudioEcho library.
 * initWithRatio turns a level of 1 to 6 or more into a mode and target level, then initializes the
 * native side at most once. process runs a frame only while initialized and returns 0 otherwise.
 * All native calls share one lock.
 */
package com.dalvezo.rtclib.codecs;

import android.util.Log;

public class AudioAgcPlay {
    static
    {
        System.loadLibrary("AudioEcho");
    }

    private static boolean initialized = false;
    private static Object lock = new Object();
    private static int ratio = 0;

    public static boolean isInitialized(){
        return initialized;
    }

    public static boolean initWithRatio(int sampleRate, int iRatio){


        // ratio is stored even when it is 0 or less. initWithRatio then reports true without
        // initializing, and a later release does nothing.
        ratio = iRatio;

        Log.i("AudioAgc","AudioAgcPlay实际初始化的值iRatio:"+iRatio);

        if(ratio <= 0)
            return true;

        int mode = 1;
        int targetLevelDbfs=5;

        // For example, 3 keeps mode 1 and a target of 8, 5 gives mode 2 and 20, and 10 takes the
        // >=6 case with mode 3 and 30.
        if(iRatio==1){
            mode = 0;
            targetLevelDbfs=2;
        }else if(iRatio==2){
            mode = 0;
            targetLevelDbfs=5;
        }else if(iRatio==3){

            targetLevelDbfs=8;
        }else if(iRatio==4){
            mode = 2;
            targetLevelDbfs=10;
        }else if(iRatio==5){
            mode = 2;
            targetLevelDbfs=20;
        }else if(iRatio>=6){
            mode = 3;
            targetLevelDbfs=30;
        }else{
            mode = 0;
            targetLevelDbfs=2;
        }


        return initOnce(sampleRate, 3, targetLevelDbfs, mode);
    }



    private static boolean initOnce(int sampleRate,int channels,int targetLevel,int mode){
        synchronized(lock){

            // A second call returns false and keeps the first settings, so a new ratio only takes
            // effect after release.
            if(initialized)
                return false;

            // limiterEnable is always passed as 1.
            Init(sampleRate, 3, channels, targetLevel, 1, mode);
            initialized = true;
            return true;
        }
    }

    public static void release(){

        if(ratio <= 0)
            return ;

        synchronized(lock){

            if(!initialized)
                return ;

            initialized = false;
            UnInit();
        }
    }

    public static int process(byte[] frameIn, byte[] frameOut){
        synchronized(lock){

            if(!initialized)
                return 0;

            return Run(frameIn, frameOut);
        }
    }

    private static native int Init(int sample_rate, int frameSize, int channels, int targetLevelDbfs, int limiterEnable, int mode);
    private static native int Run(byte[] frameIn, byte[] frameOut);
    private static native int UnInit();
}
