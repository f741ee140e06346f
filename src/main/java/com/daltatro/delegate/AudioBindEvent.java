/*
 * Callbacks for audio device discovery: OnRemoteCount receives the map of found devices, sn to IP.
 */
package com.daltatro.delegate;

import com.daltatro.bean.udp.UdpDataPackage;

import java.util.HashMap;

public interface AudioBindEvent {
    /**
     * 对于发现其他音频设备的广播监听操作
     * @param devices 广播发现的设备（sn与IP）
     */
    public void OnRemoteCount(HashMap<String, String> devices);
    public void OnBindAudio(UdpDataPackage data,String IP,int port);
}
