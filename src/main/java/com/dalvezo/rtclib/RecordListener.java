/*
 * Callback that receives recorded voice bytes and how many of them are valid.
 */
package com.dalvezo.rtclib;

public interface RecordListener {
    //录音触发
    public abstract void onRecordVoice(byte[] vbuf, int vbufsize);
}
