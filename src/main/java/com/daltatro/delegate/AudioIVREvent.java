/*
 * Callbacks for audio source binding results, Bluetooth DTMF messages and Bluetooth voice data.
 */
package com.daltatro.delegate;

public interface AudioIVREvent {
    /**
     * 绑定音频源完成
     * @param status 0：绑定正确并获得地址
     */
    void callback(int status,String sn);

    void onBluetoothDtmf(String msg);

    void onBluetoothVoice(byte[] AudioData,int Count);
}
