/*
 * Keeps one newline-delimited JSON TCP link to the audio device and turns what it sends into App
 * state changes and callbacks. init() connects and starts three threads. A heartbeat thread writes
 * "HeartBeat" every 9 s and tears the link down when nothing has arrived for 19 s or writes keep
 * failing. A receive thread frames the incoming text and hands each JSON message to doEachJson and
 * then dealTcpResultCmd. A HandlerThread worker writes every command from the send* methods. The
 * threads share dataSocket, isInit, tryCount and lastRcvTick; stop() clears isInit so the loops
 * end, and stopAndState() also asks App.initTcpMessage to reconnect while the screen is on.
 */
package com.daltatro.localAudio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.daltatro.audiodevice.App;
import com.daltatro.bean.base.CmdBase;
import com.daltatro.bean.base.CmdRequest;
import com.daltatro.bean.receive.OnAudioConnResponse;
import com.daltatro.bean.receive.OnCallCancelResponse;
import com.daltatro.bean.receive.OnCallConnectedResponse;
import com.daltatro.bean.receive.OnCallDialingResponse;
import com.daltatro.bean.receive.OnCallHangupResponse;
import com.daltatro.bean.receive.OnCallMutedResponse;
import com.daltatro.bean.receive.OnCallNewResponse;
import com.daltatro.bean.receive.OnCallProgressResponse;
import com.daltatro.bean.receive.OnCallRejectResponse;
import com.daltatro.bean.receive.OnDtmfResponse;
import com.daltatro.bean.receive.OnlineResponse;
import com.daltatro.bean.send.AcceptCallRequest;
import com.daltatro.bean.send.CallPhoneRequest;
import com.daltatro.bean.send.MuteCallRequest;
import com.daltatro.bean.send.OnlineRequest;
import com.daltatro.bean.send.SendDtmfRequest;
import com.daltatro.bean.send.TerminateCallRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class AudioDeviceTcp {
    private static AudioDeviceTcp _instance = null;
    private static final String TAG = "AudioDeviceTcp";

    private static final int TASK_SEND_DATA = 0x02;
    private static final int KILL_TASK = 0x03;

    /**
     * Copied from App when the singleton is built; a later setIpPort only takes effect on the next
     * init(), because the socket is opened there.
     */
    private String dstAddr = App.audioIpAddr;
    private int dstPort=App.audioTcpPort;

    private Handler mWorker = null;

    private AudioDeviceTcp() {
    }

    public static AudioDeviceTcp getInstance() {
        if (_instance == null) _instance = new AudioDeviceTcp();
        return _instance;
    }

    public void setIpPort(String ip, int port) {
        this.dstAddr = ip;
        this.dstPort = port;
    }


    /***
     * 发送Tcp命令线程
     **/
    Socket dataSocket = null;
    /**
     * Created only when null; stop() interrupts it to cut short its 9 s sleep and clears the
     * reference, so the next init() starts a new one.
     */
    Thread thHeartbeat = null;
    Thread thRcv = null;

    public boolean isInit = false;
    String lastErrCmd = "";
    /**
     * Time of the last chunk the receive thread read; init() sets it to the connect time so the
     * heartbeat's 19 s check does not fire at once.
     */
    long lastRcvTick = 0;
    /**
     * Failure budget shared by the heartbeat and the worker: each failed beat takes one off and
     * teardown happens once it drops below zero, so from 3 the fourth failure in a row ends the
     * link; a successful beat or command write sets it back to 3.
     */
    int tryCount = 3;
    Runnable heartbeat = () -> {
        while (isInit) {
            try {
                Thread.sleep(9000);
            } catch (Exception exp) {
            }

            try {
                // More than 19 s without data (about two beat periods) forces the counter to 0 and
                // jumps to the catch, where the decrement to -1 triggers the teardown straight
                // away.
                if ((System.currentTimeMillis() - lastRcvTick) > 19000) {
                    tryCount = 0;
                    throw new Exception();
                }

                OutputStream os = dataSocket.getOutputStream();
                // Shares the worker's write lock, so a beat never lands inside a command.
                synchronized (this) {
                    os.write("HeartBeat\n".getBytes());
                    os.flush();
                }
                tryCount = 3;
            } catch (Exception e) {
                // Every failed beat clears the broadcast flag, even while the failure budget is
                // not yet used up.
                App.isBroadcastSuccess = false;
                tryCount--;
                if (tryCount < 0) {
                    Log.e(TAG, "audio服务器Tcp断开！！");
                    stopAndState();
                }
            }
        }
    };

    public boolean init() {
        return init(3000);
    }

    public boolean init(int connTimeout) {
       // Returns at once when already connected, so moving to a new address needs stop() first.
       if(isInit)return true;

        if (TextUtils.isEmpty(dstAddr)) {
            Log.e(TAG, "audio连接Tcp失败: 目标IP地址不能为空");
            return false;
        }

        stop();
        // Set before connecting so the receive and heartbeat loops started below see the link as
        // live; the catch's stop() sets it back after a failed connect.
        isInit = true;

        //清理残留的-消息处理线程
        if (mWorker != null) {
            mWorker.getLooper().quit();
            mWorker = null;
        }
        if (dataSocket != null) {
            try {
                dataSocket.close();
            } catch (Exception exp) {
            }
            dataSocket = null;
        }
        if (thRcv != null) {
            try {
                thRcv.interrupt();
            } catch (Exception exp) {
            }
            thRcv = null;
        }

        //开始连接
        tryCount = 3;
        lastRcvTick = System.currentTimeMillis();
        dataSocket = new Socket();
        try {
            // Blocks the calling thread for up to connTimeout ms (3000 through init()).
            dataSocket.connect(new InetSocketAddress(dstAddr, dstPort), connTimeout);
            dataSocket.setKeepAlive(true);
            // A 2 s read timeout makes the receive thread's blocking read throw
            // SocketTimeoutException regularly, so it gets back to its loop and rechecks isInit.
            dataSocket.setSoTimeout(2000);

            //开始心跳线程
            if (thHeartbeat == null) {
                thHeartbeat = new Thread(heartbeat);
                thHeartbeat.start();
            }

            //开启接收线程
            thRcv = new Thread(rcvMessages);
            thRcv.start();

            HandlerThread mWorkerThread = new HandlerThread(TAG);
            mWorkerThread.start();
            // All commands go through this worker, and it shares one lock with the heartbeat, so
            // socket output is never written by two threads at once.
            mWorker = new Handler(mWorkerThread.getLooper(), cbSendBg);

            // True means only that the TCP connect worked; the device's Online state arrives later
            // through doEachJson.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "audio发送Tcp失败:" + e.getMessage());
            App.setTcpState(false);

            stop();
            return false;
        }
    }

    public void stop() {
        // A second call, or a call before init(), does nothing.
        if (!isInit) return;
        App.isBroadcastSuccess = false;
        // Cleared before the socket is closed so the receive thread's catch, which checks this
        // flag, does not treat the resulting read error as a lost link and start a reconnect.
        isInit = false;

        if (dataSocket != null) {
            try {
                // Closing the socket also breaks off a read in progress on the receive thread.
                dataSocket.close();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            dataSocket = null;
        }
        if (thHeartbeat != null) {
            try {
                thHeartbeat.interrupt();
            } catch (Exception exp) {
            }
            thHeartbeat = null;
        }
        if (thRcv != null) {
            try {
                thRcv.interrupt();
            } catch (Exception exp) {
            }
            thRcv = null;
        }
        if (mWorker != null) {
            // Goes through the worker's queue, so messages already queued reach the handler before
            // the looper quits; the worker clears mWorker itself.
            mWorker.sendEmptyMessage(KILL_TASK);
        }
    }

    public void stopAndState() {
        // Unlike stop(), also reports the link as down to App and, while the screen is on, asks
        // App to reconnect.
        App.setTcpState(false);
        stop();

        if (App.isScreenOn) {
            // The reconnect runs on a new thread after 600 ms, so the heartbeat or receive thread
            // that called this is not held up by it.
            new Thread(() -> {
                try {
                    Thread.sleep(600);
                } catch (Exception exp) {
                }
                App.initTcpMessage();
            }).start();
        }
    }

    //Tcp接收处理
    Gson gson = new Gson();
    /**
     * Holds chunks whose trimmed text did not end with "}" until one that does arrives; they are
     * joined in arrival order, and doEachJson empties the list whenever a piece parses.
     */
    ArrayList<String> cmdFragments = new ArrayList<>();
    Runnable rcvMessages = () -> {
        try{
            InputStream is = this.dataSocket.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            char[] chars = new char[1024];
            int nReadLen;
            // Kept across reads, so a message cut off by a read timeout is completed by the next read.
            StringBuilder content = new StringBuilder();

            while (isInit) {
                // Ends the thread without teardown once stop() has cleared the socket.
                if (this.dataSocket == null
                    || this.dataSocket.isConnected() == false){
                    return;
                }

                try {
                    // Reads until the chunk contains a newline; one chunk may hold several
                    // messages or end mid-message, and a read timeout throws out of this loop into
                    // the catch below, keeping what was read so far.
                    while ((nReadLen = bufferedReader.read(chars)) >= 0) {
                        line = new String(chars, 0, nReadLen);
                        content.append(line);

                        if(content.lastIndexOf("\n")>=0){ //已收到\n
                            break;
                        }
                    }
                    // A negative count is end of stream: the device closed the connection, which
                    // is handled like a failed heartbeat, reconnect included.
                    if(nReadLen<0){
                        Log.e(TAG, "audio-Tcp连接 关闭了！！");
                        stopAndState();
                        break;
                    }

                    line = content.toString();
                    // Emptied only after a chunk with a newline, so text from a read that timed
                    // out stays for the next pass.
                    content.setLength(0);
                    if(TextUtils.isEmpty(line))continue;

                    // Any received data, heartbeat replies included, counts as liveness for the
                    // heartbeat check; the replies are then taken out of the chunk, and a JSON
                    // message read with them is still handled.
                    lastRcvTick = System.currentTimeMillis();
                    line = line.replace("HeartBeat\n", "");
                    if(TextUtils.isEmpty(line.trim()))continue;
                    Log.i(TAG, "audio-Tcp接收数据:" + line);

                    // Example: the chunk {"a":1}\n{"b": is kept as a fragment; the next chunk 2}\n
                    // ends with "}", so both are joined into {"a":1}\n{"b":2}\n and split into two
                    // messages.
                    if(line.trim().endsWith("}")==false){
                        cmdFragments.add(line);
                        continue;
                    }
                    if(cmdFragments.size()>0){
                        cmdFragments.add(line);
                        line= String.join("", cmdFragments);
                    }

                    // split drops trailing empty strings, so the final newline leaves no empty
                    // last piece; empty pieces between newlines are skipped by doEachJson.
                    String[] lineHandles = line.split("\\n");
                    for (int i = 0; i < lineHandles.length; i++) {
                        doEachJson(lineHandles[i]);
                    }
                } catch (SocketTimeoutException eTimeout) {
                } catch (Exception eValue) {
                    // Any other read error means the link is gone: it is torn down as for a closed
                    // stream, unless stop() closed it.
                    Log.e(TAG, "audio-Tcp读取失败：" + eValue.getMessage());
                    if (isInit) stopAndState();
                    break;
                }
            }
        }catch (Exception eValue) {
            // Reached only if getting the input stream fails; nothing is torn down or reconnected
            // from here.
            Log.e(TAG, "audio读取Tcp-socket的输出 失败了！！");
        }
    };

    void doEachJson(String txt) {
        if (TextUtils.isEmpty(txt)) return;
        try {
            // Only Cmd is read at this point; the whole text is stored in Jsons so
            // dealTcpResultCmd can parse it again into the type that matches Cmd.
            CmdBase cmd = gson.fromJson(txt, CmdBase.class);
            if (cmd == null) return;

            // Any piece that parses, even one without Cmd, discards the pending fragments; a piece
            // that fails to parse throws into the empty catch and leaves them in place.
            cmdFragments.clear();
            if (TextUtils.isEmpty(cmd.Cmd)) return;
            cmd.Jsons = txt;

            if (cmd.Cmd.equals("Online")) {
                App.setTcpState(true);
            } else if (cmd.Cmd.equals("Offline")) {
                App.setTcpState(false);
                // Offline stops the link through stop(), so no reconnect is scheduled and the
                // receive loop ends after this chunk; the message is still passed on below.
                stop();
            }

            dealTcpResultCmd(cmd);
        } catch (Exception eValue) {
        }
    }

    //处理Tcp返回的命令
    void dealTcpResultCmd(CmdBase cmd) {
        // Dispatches on Cmd and reports call events to App.OnFormRemoteAudio with a numeric code:
        // 1 incoming and 2 dialing (both with the number), 3 ringing progress, 4 connected, 5 for
        // both cancel and reject, 6 hang-up, 7 mute state and 8 audio route (each with its flag as
        // text); DTMF goes to onBluetoothDtmf, and an unknown Cmd is ignored.
        if (cmd == null) return;
        if (TextUtils.isEmpty(cmd.Jsons)) return;

        if ("Online".equals(cmd.Cmd) == true) {
            OnlineResponse client = gson.fromJson(cmd.Jsons, OnlineResponse.class);
            if(client!=null) {
                // This is the port UdpAudioListener.sendRtpData sends outgoing audio to; zero or
                // negative values keep the previous port.
                if (client.audioPort > 0) {
                    App.audioRemotePort = client.audioPort;
                }
                if (TextUtils.isEmpty(client.guid) == false) {
                    App.setAudioGuid(client.guid);
                }

                if (App.OnFormStateChange != null) {
                    // Called even when guid is empty, in which case the text ends right after the
                    // dash.
                    App.OnFormStateChange.callback("已配对-" + client.guid);
                }
            }
        }
        //来电
        else if ("OnCallNew".equals(cmd.Cmd) == true) {
            OnCallNewResponse client = gson.fromJson(cmd.Jsons, OnCallNewResponse.class);
            // Only an incoming call stores the numbers in this method; outgoing calls store them
            // in sendCallPhone.
            App.callLocalNumber=client.sim;
            App.callRemoteNumber=client.number;
            Log.i(TAG, String.format("收到来电 本地sim卡：%s 对方号码：%s", client.sim, client.number));

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(1, client.number);
            }
        }
        //呼叫中
        else if ("OnCallDialing".equals(cmd.Cmd) == true) {
            OnCallDialingResponse client = gson.fromJson(cmd.Jsons, OnCallDialingResponse.class);
            Log.i(TAG, String.format("收到呼叫中事件 本地sim卡：%s 对方号码：%s", client.sim, client.number));

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(2, client.number);
            }
        }
        //180/183振铃
        else if ("OnCallProgress".equals(cmd.Cmd) == true) {
            OnCallProgressResponse client = gson.fromJson(cmd.Jsons, OnCallProgressResponse.class);
            Log.i(TAG, "收到180/183振铃 事件");

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(3, "");
            }
        }
        //电话已接通
        else if ("OnCallConnected".equals(cmd.Cmd) == true) {
            OnCallConnectedResponse client = gson.fromJson(cmd.Jsons, OnCallConnectedResponse.class);
            Log.i(TAG, "收到电话已接通 事件");

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(4, "");
            }
        }
        //通话已取消
        else if ("OnCallCancel".equals(cmd.Cmd) == true) {
            OnCallCancelResponse client = gson.fromJson(cmd.Jsons, OnCallCancelResponse.class);
            Log.i(TAG, "收到通话已取消 事件");

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(5, "");
            }
        }
        //通话被拒绝
        else if ("OnCallReject".equals(cmd.Cmd) == true) {
            OnCallRejectResponse client = gson.fromJson(cmd.Jsons, OnCallRejectResponse.class);
            Log.i(TAG, "收到通话已被拒接 事件");

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(5, "");
            }
        }
        //通话后挂断
        else if ("OnCallHangup".equals(cmd.Cmd) == true) {
            OnCallHangupResponse client = gson.fromJson(cmd.Jsons, OnCallHangupResponse.class);
            Log.i(TAG, "收到通话已接通后挂断 事件");

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(6, "");
            }
        }
        //静音事件
        else if ("OnCallMuted".equals(cmd.Cmd) == true) {
            OnCallMutedResponse client = gson.fromJson(cmd.Jsons, OnCallMutedResponse.class);
            Log.i(TAG, "收到通话本地静音事件：" + (client.isMuted==1?"已静音":"取消静音"));

            if (App.OnFormRemoteAudio != null) {
                // Passed on as the number's text, such as "1", which the log line above reads as
                // muted.
                App.OnFormRemoteAudio.callback(7, client.isMuted+"");
            }
        }
        //音频响应
        else if ("OnAudioConn".equals(cmd.Cmd) == true) {
            OnAudioConnResponse client = gson.fromJson(cmd.Jsons, OnAudioConnResponse.class);
            Log.i(TAG, "收到通话sco声音切换事件：" + (client.isConn==1?"坐席播放":"手机播放"));

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.callback(8, client.isConn+"");
            }
        }
        //收到对方按下的DTMF按键值
        else if ("OnDtmf".equals(cmd.Cmd) == true) {
            OnDtmfResponse client = gson.fromJson(cmd.Jsons, OnDtmfResponse.class);
            Log.i(TAG, "tcp收到对方按下的dtmf按键值："+client.dtmf);

            if (App.OnFormRemoteAudio != null) {
                App.OnFormRemoteAudio.onBluetoothDtmf(client.dtmf);
            }
        }
    }

    /**
     * Runs on the worker thread one message at a time, so commands go out in the order sendData
     * queued them.
     */
    private Handler.Callback cbSendBg = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TASK_SEND_DATA://发送数据
                    if (msg.obj == null) return true;
                    String sendJson = msg.obj.toString();
                    if (TextUtils.isEmpty(sendJson)) return true;

                    Log.d(TAG, "audio-Tcp向" + dstAddr + "发送:" + sendJson);
                    try {
                        OutputStream os = dataSocket.getOutputStream();
                        synchronized (AudioDeviceTcp.this) {
                            // Each command goes out as one line, matching the newline framing used
                            // for incoming messages.
                            os.write((sendJson + "\n").getBytes());
                            os.flush();
                        }
                        // A successful command write also counts as proof the link works and
                        // refills the heartbeat's failure budget.
                        tryCount = 3;
                    } catch (Exception exp) {
                        // A failed command is only recorded and logged; it is not retried here and
                        // does not reduce tryCount.
                        lastErrCmd = sendJson;
                        Log.i(TAG, "audio-err:" + exp.getMessage());
                        exp.printStackTrace();
                    }
                    break;
                case KILL_TASK:
                    // Quits the worker's own looper after this message; later sendData calls are
                    // dropped until init() builds a new worker.
                    if(mWorker!=null && mWorker.getLooper()!=null){
                        mWorker.getLooper().quit();
                    }
                    mWorker = null;
                    break;
            }

            return true;
        }
    };

    public void sendLogin() {
        // Announces this device by App.deviceGuid; the connected state and pairing data are set
        // only when an Online command comes in.
        OnlineRequest ref=new OnlineRequest(App.deviceGuid);
        sendData(gson.toJson(ref));
    }

    public void sendCallPhone(String remoteNumber) {
        sendCallPhone("",remoteNumber);
    }
    public void sendCallPhone(String localNumber, String remoteNumber) {
        // Empty arguments keep the numbers stored earlier in App, while the request still carries
        // the values as given.
        if(!TextUtils.isEmpty(localNumber)){
            App.callLocalNumber=localNumber;
        }
        if(!TextUtils.isEmpty(remoteNumber)){
            App.callRemoteNumber=remoteNumber;
        }

        CallPhoneRequest ref = new CallPhoneRequest(localNumber,remoteNumber);
        sendData(gson.toJson(ref));
    }

    public void sendAcceptCall() {
        // The overloads without a local number all pass "" on unchanged in the request.
        sendAcceptCall("");
    }
    public void sendAcceptCall(String localNumber) {
        AcceptCallRequest ref = new AcceptCallRequest( localNumber);
        sendData(gson.toJson(ref));
    }

    public void sendTerminateCall() {
        sendTerminateCall("");
    }
    public void sendTerminateCall(String localNumber) {
        TerminateCallRequest ref = new TerminateCallRequest(localNumber);
        sendData(gson.toJson(ref));
    }

    public void sendSendDtmf(String dtmf) {
        sendSendDtmf("",dtmf);
    }
    public void sendSendDtmf(String localNumber, String dtmf) {
        SendDtmfRequest ref = new SendDtmfRequest( localNumber,dtmf);
        sendData(gson.toJson(ref));
    }

    public void sendMuteCall(boolean isMute) {
        sendMuteCall("", isMute);
    }
    public void sendMuteCall(String localNumber, boolean isMute) {
        MuteCallRequest ref = new MuteCallRequest(localNumber,isMute);
        sendData(gson.toJson(ref));
    }

    public void sendDisconnectSCO() {
        CmdRequest ref = new CmdRequest();
        ref.Cmd = "DisconnectSCO";
        sendData(gson.toJson(ref));
    }

    public void sendConnectSCO() {
        CmdRequest ref = new CmdRequest();
        ref.Cmd = "ConnectSCO";
        sendData(gson.toJson(ref));
    }

    public void sendData(String msgCmd) {
        // Without a worker (before init() or after KILL_TASK) the command is silently dropped;
        // otherwise it is queued and the caller returns without waiting for the write.
        if (mWorker == null) return;
        Message msg = Message.obtain();
        msg.what = TASK_SEND_DATA; //消息标识符用于表示不同类型的消息;
        msg.obj = msgCmd;
        mWorker.sendMessage(msg);
    }
}
