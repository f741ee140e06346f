/*
 * Loads the JniTimer native library when the class is first used, printing the error and exiting
 * the process if it cannot be loaded. initTimerJava and releaseTimerJava use the static isInit
 * flag so repeated starts or stops reach the native code only once.
 */
package com.dalvezo.dialerdemo;

import com.daltatro.delegate.VoidEvent;

public class JniTimer {

    public static VoidEvent OnEvent20ms;

    static
    {
        try
        {
            System.loadLibrary("JniTimer");
        }
        catch (UnsatisfiedLinkError e)
        {
            System.err.println("native code library failed to load.\n" + e);
            System.exit(1);
        }
    }

    static boolean isInit=false;

    static final native void initTimer(int interval);
    static final native void freeTimer();

    public static void initTimerJava(int interval){
        if(isInit)
            return;
        isInit=true;
        initTimer(interval);
    }

    public static void releaseTimerJava() {
        if(!isInit)
            return;
        isInit=false;
        freeTimer();
    }

    /**
     * Relays to the OnEvent20ms callback when one is set and swallows any exception it throws; id
     * is not used.
     */
    public static void event20ms(int id){

        if(OnEvent20ms!=null){
            try {
                OnEvent20ms.callback();
            }catch(Exception e){

            }
        }
    }

}
