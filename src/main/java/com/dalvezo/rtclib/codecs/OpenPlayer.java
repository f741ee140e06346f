/*
 * Declares static native init, play and close methods from the Player library, which loads on
 * first use.
 */
package com.dalvezo.rtclib.codecs;

public class OpenPlayer {

    static {
        System.loadLibrary("Player");
    }

    static public native void init(int sample, int channels , int frameSize);

    static public native int play(byte[] data);

    static public native void close();

}
