/*
 * Receives remote audio as UDP datagrams on port App.audioRemoteListen and passes them to
 * App.OnFormRemoteAudio.onBluetoothVoice. Local audio goes back from the same socket to
 * App.audioIpAddr at App.audioRemotePort. A receive thread fills a ring of 320-byte slots and, for
 * each packet, queues a task on a single-thread executor that takes the next slot, so iWrite and
 * iRead walk the ring in step. init() starts that thread; stop() clears isInit and closes the
 * socket, which also turns sending off.
 */
package com.daltatro.localAudio;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.daltatro.audiodevice.App;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * Udp收发音频数据
 */
public class UdpAudioListener {
    private static final String TAG = "UdpAudioListener";

    private static UdpAudioListener _instance = null;

    public static UdpAudioListener getInstance() {
        if (_instance == null) _instance = new UdpAudioListener();
        return _instance;
    }

    static final int BUFFER_SIZE = 320;
    /**
     * One packet object is reused for every receive and only pointed at the next slot, so nothing
     * is allocated per datagram.
     */
    static DatagramPacket receivePacket = new DatagramPacket(new byte[1], 1);
    static int maxArray=200;
    static byte[][] receiveBuffers = new byte[maxArray][BUFFER_SIZE];
    /**
     * One thread hands the slots on, so they are taken one at a time in the order they were
     * filled.
     */
    static ExecutorService service= Executors.newSingleThreadExecutor();

    private boolean isInit = false;

    private UdpAudioListener() {
    }

    private Thread thRTP = null;
    private DatagramSocket rtpServer = null;

    public void init() {
        if(this.isInit)return;

        stop();
        this.isInit = true;

        iWrite=0;
        iRead=0;
        if (thRTP != null) {
            thRTP.interrupt();
            thRTP=null;
        }

        thRTP = new Thread(() -> {
            // Urgent-audio priority so the receive loop keeps pace with the incoming stream.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                //监听对方发来的语音
                Log.i(TAG, "开始监听声音源的语音...端口：" + App.audioRemoteListen);
                if (rtpServer != null) {
                    rtpServer.close();
                    rtpServer = null;
                }

                iWrite=0;
                iRead=0;
                // The port is bound on this thread; if that fails, the outer catch logs it and the
                // thread ends.
                rtpServer = new DatagramSocket(App.audioRemoteListen);
                while (isInit) {
                    try {
                        // The write index wraps at maxArray - 1, so only slots 0..198 are used;
                        // the read index wraps the same way so both walk the same sequence. It
                        // moves on only once a packet has landed in the slot.
                        receivePacket.setData(receiveBuffers[iWrite]);
                        // Reset on each pass because receive shrinks the length to the size of the
                        // datagram it got; without this a short packet would cap every later one.
                        receivePacket.setLength(BUFFER_SIZE);
                        rtpServer.receive(receivePacket);
                        if (++iWrite >= maxArray - 1) {
                            iWrite = 0;
                        }
                    } catch (Exception e) {
                        // On a receive error the socket is disconnected and no slot is handed on;
                        // isInit is only cleared if that disconnect itself throws, otherwise the
                        // loop keeps receiving.
                        Log.e(TAG, "声音源语音接收异常：" + e.getMessage());
                        try {
                            if (rtpServer != null) {
                                rtpServer.disconnect();
                            }
                        } catch (Exception exp) {
                            this.isInit = false;
                        }
                        continue;
                    }
                    // stop() closes the socket, which makes receive throw; this check, or the loop
                    // condition after the catch's continue, then ends the thread.
                    if (!this.isInit) {
                        break;
                    }
                    if(service!=null) {
                        service.execute(() -> {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                            if (iRead >= maxArray - 1) {
                                iRead = 0;
                            }
                            byte[] audioByte = receiveBuffers[iRead++];
                            try {
                                if (App.OnFormRemoteAudio != null) {
                                    // The length passed is always BUFFER_SIZE, not the size of the
                                    // datagram that filled the slot.
                                    App.OnFormRemoteAudio.onBluetoothVoice(
                                            audioByte, BUFFER_SIZE);
                                }
                            } catch (Exception exp) {
                                Log.e(TAG, "声音源语音处理异常：" + exp.getMessage());
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "声音源监听线程已断开");
                e.printStackTrace();
            }
        });
        thRTP.start();
    }

    public void stop() {
        if(!this.isInit)return;
        this.isInit = false;

        Log.i(TAG, "-停止监听声音源的语音...端口：" + App.audioRemoteListen);
        if (thRTP != null) {
            thRTP.interrupt();
            thRTP = null;
        }
        if (rtpServer != null) {
            rtpServer.close();
            rtpServer = null;
        }

        iWrite=0;
        iRead=0;
    }

    int iWrite=0;
    int iRead=0;
    boolean onlyLocalAudio=false;

    public void setOnlyLocalInject(boolean onlyLocal){
        this.onlyLocalAudio=onlyLocal;
    }
    public void sendMicRtpData(byte[] data, int audiolen) {
        //仅本地注入-不发给对方
        if(onlyLocalAudio) return;
        // Only the mic path checks the local-only flag; sendRtpData sends whatever it is given.
        sendRtpData(data, audiolen);
    }

    public void sendRtpData(byte[] data, int audiolen) {
        //把数据给远程对方
        if (rtpServer == null) {//未启动端口 忽略
            return;
        }
        //未配置对方地址
        if (TextUtils.isEmpty(App.audioIpAddr)) {
            return;
        }

        try {
            DatagramPacket packet = new DatagramPacket(data, audiolen);
            // The host name is resolved again for every packet, and the port is the one the device
            // last reported in its Online message; any lookup or send error drops this packet
            // silently.
            packet.setAddress(InetAddress.getByName(App.audioIpAddr));
            packet.setPort(App.audioRemotePort);

            if (rtpServer != null) {
                rtpServer.send(packet);
            }
        } catch (Exception e) {
        }
    }
}
