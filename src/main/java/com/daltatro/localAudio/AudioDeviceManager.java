/*
 * Runs a UDP listener on App.audioBroadcastListen that parses each datagram as a JSON
 * UdpDataPackage and answers the sender according to a handshake. REQUEST_AUDIO is answered with
 * RESPONSE_AUDIO. A RESPONSE_AUDIO from the chosen App.audioGuid is answered with BIND_AUDIO; from
 * other devices it is recorded and reported. BIND_AUDIO or BIND_ACK stores the peer's address and
 * starts UdpAudioListener. State is shared through App's static fields. The send methods do
 * nothing until init() has created the socket, so init() queues its own discovery broadcast one
 * second later; stop() closes the socket and clears the bound flag.
 */
package com.daltatro.localAudio;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.daltatro.audiodevice.App;
import com.daltatro.bean.udp.UdpAuth;
import com.daltatro.bean.udp.UdpDataPackage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.Charset;

/**
 * 局域网音频设备监听管理
 */
public class AudioDeviceManager {
    private static final String Tag = "AudioDeviceManager";
    /**
     * Single shared instance, created on the first getInstance() call.
     */
    private static AudioDeviceManager _instance;
    /**
     * Blocks a second init() until stop() clears it, and keeps the listener loop running while
     * true.
     */
    private volatile boolean isInit = false;
    private volatile Thread thUDP = null;
    private volatile DatagramSocket udpServer = null;
    /**
     * One buffer is reused for every received datagram; only the listener thread reads it.
     */
    byte[] buf=new byte[4096];
    DatagramPacket receivePacket=new DatagramPacket(buf,buf.length);
    Gson gson = new Gson();

    private AudioDeviceManager()
    {
    }

    public static AudioDeviceManager getInstance(){
        if(_instance==null){
            _instance=new AudioDeviceManager();
        }
        return _instance;
    }

    public void init(){
        if(isInit)
            return;
        if(udpServer!=null)
        {
            udpServer.close();
            udpServer=null;
        }
        isInit=true;
        // The socket is created inside the thread, so if binding fails udpServer stays null and
        // the loop below exits at once.
        thUDP =new Thread(() -> {
            try {
                Log.i(Tag,"开始监听局域网声音源..." + "端口：" + App.audioBroadcastListen);
                udpServer=new DatagramSocket(App.audioBroadcastListen);
                App.isMainAtvInit=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A listener left from before a stop() ends here once a newer one has been started.
            while (isInit && thUDP == Thread.currentThread()) {
                // Local copy so that stop() nulling the field mid-iteration cannot cause a
                // NullPointerException on receive.
                DatagramSocket server = udpServer;
                if (server == null)
                    break;
                try {
                    server.receive(receivePacket);
                    // The source port is passed on only for logging.
                    int iPort = receivePacket.getPort();
                    String content = new String(receivePacket.getData(), 0, receivePacket.getLength(), Charset.forName("UTF-8")).trim();
                    String response = dealAudioRequest(content, iPort);
                    // An empty result from dealAudioRequest means the packet needs no reply.
                    if(!TextUtils.isEmpty(response))
                    {
                        // Replies go back to the sender's source address and port, not to
                        // App.audioBroadcastPort.
                        sendUdpData(receivePacket.getAddress(), receivePacket.getPort(), response);
                    }
                }
                catch (SocketException se)
                {
                    // Reached when stop() closes the socket under a blocked receive; isInit is
                    // then false, so the loop ends.
                    Log.e(Tag,"局域网声音源监听Socket已断开");
                }
                catch (Exception ex)
                {
                    Log.e(Tag,"局域网声音源监听数据异常：" + ex.getMessage());
                }
            }
        });
        thUDP.start();
        //发送音频请求广播
        new Thread(()->{
            try{
                // Delay gives the listener thread time to create udpServer, because sendUdpData
                // silently drops data while it is null.
                Thread.sleep(1000);
            }catch (Exception ex){}
            sendAudioBroadcast(App.audioGuid);
        }).start();
    }

    public void stop(){
        // Cleared first so the listener loop sees it and exits once the socket close breaks its
        // receive.
        isInit=false;
        Log.i(Tag,"-停止监听局域网声音源..." + "端口：" + App.audioBroadcastListen);
        if(thUDP !=null)
        {
            thUDP.interrupt();
            thUDP =null;
        }
        if(udpServer!=null){
            udpServer.close();
            udpServer=null;
        }
        UdpAudioListener.getInstance().stop();
        // Clearing the flag lets a later init() accept REQUEST_AUDIO and RESPONSE_AUDIO packets
        // again.
        App.isBroadcastSuccess=false;
    }

    /**
     * Returns the JSON reply for one packet, or "" for no reply; a parse failure throws to the
     * listener loop's catch.
     */
    private String dealAudioRequest(String content,int port)
    {
        if(TextUtils.isEmpty(content))
            return "";
        String dealResult = "";
        Log.d(Tag,"局域网声音源监听收到端口：" + port + " 数据：" + content);
        UdpDataPackage udpData = gson.fromJson(content,UdpDataPackage.class);
        // A request is answered only if it names this device's deviceGuid, or names no sn while
        // this device is not yet bound. For example, an empty sn after binding gets "", and
        // another device's sn also gets "".
        if("REQUEST_AUDIO".equals(udpData.type)) {
            //请求连接音频源：不是自己向外的、收到的也不是别的客户端的广播，就处理
            if(TextUtils.isEmpty(udpData.sn) && App.isBroadcastSuccess)
                return "";
            if (TextUtils.isEmpty(udpData.sn)   //广播请求未带sn
                    || (!TextUtils.isEmpty(udpData.sn)
                    && App.deviceGuid.equals(udpData.sn)))   //sn为本机
            {
                    dealResult = "{\"type\":\"" + "RESPONSE_AUDIO" + "\",\"sn\":\"" + App.deviceGuid + "\",\"data\":{\"ip\":'" + App.ipAddr + "',port:" + App.audioRemoteListen + "}}";
            }
        }
        else if("RESPONSE_AUDIO".equals(udpData.type))
        {
            Log.d(Tag,"绑定的声音设备Guid：" + App.audioGuid + " 当前sn：" + udpData.sn + " isBroadcastSuccess：" + App.isBroadcastSuccess);
            // Once bound, further responses are ignored.
            if(App.isBroadcastSuccess)
                return "";
            //保存 收集到的广播声音设备
            if(!TextUtils.isEmpty(udpData.sn)
                    && !App.deviceGuid.equals(udpData.sn)
                    && !App.audio_Devices.containsKey(udpData.sn))
            {
                App.audio_Devices.put(udpData.sn,udpData.data==null?"":udpData.data.ip);
            }
            //已选定发布方，进行授权
            if(!TextUtils.isEmpty(App.audioGuid) && App.audioGuid.equals(udpData.sn))
            {
                dealResult= "{\"type\":\"" + "BIND_AUDIO" + "\",\"sn\":\"" + App.deviceGuid + "\",\"data\":{\"ip\":'" + App.ipAddr + "',port:" + App.audioRemoteListen + "}}";
            }
            else if(!TextUtils.isEmpty(udpData.sn))//未选择发布方，响应显示
            {
                if(App.OnFormAudioBind!=null)
                {
                    App.OnFormAudioBind.OnRemoteCount(App.audio_Devices);
                }
            }
        }
        else if("BIND_AUDIO".equals(udpData.type) || "BIND_ACK".equals(udpData.type))
        {
            //收到BIND_AUDIO回复ACK
            if("BIND_AUDIO".equals((udpData.type)))
                dealResult = "{\"type\":\"" + "BIND_ACK" + "\",\"sn\":\"" + App.deviceGuid + "\",\"data\":{\"ip\":'" + App.ipAddr + "',port:" + App.audioRemoteListen + "}}";
            UdpAuth data = udpData.data;
            // Without data the bound flag and address stay unchanged, yet the callback and
            // UdpAudioListener.init() below still run.
            if(data!=null)
            {
                App.isBroadcastSuccess=true;//广播成功标识
                Log.i(Tag, String.format(" 局域网广播获取远程声音源:%s IP:%s 端口:%s",
                        udpData.sn,
                        data.ip,
                        data.port));
                App.setAudioTcpAddr(udpData.sn, data.ip, data.port);
            }
            if(App.OnFormRemoteAudio!=null)
                App.OnFormRemoteAudio.callback(0,udpData.sn);
            UdpAudioListener.getInstance().init();
        }
        return dealResult;
    }

    /**
     * udp发送音频请求广播
     */
    public void sendAudioBroadcast(String guid){
        // The target guid travels as sn, so only the device with that deviceGuid answers the
        // request (see the REQUEST_AUDIO branch above).
        String json="{\"type\":\"REQUEST_AUDIO\",\"sn\":\""+guid+"\"}";
        Log.i(Tag,"发送广播去连接远程声音源："+guid+" 目标端口："+App.audioBroadcastPort+" json："+json);
        // Sent by unicast to the known IP when one is set, and always to the broadcast address,
        // both on App.audioBroadcastPort.
        if(!TextUtils.isEmpty(App.audioIpAddr))
            sendUdpData(App.audioIpAddr,json);
        sendUdpData(App.audioBroadcastAddr,json);
    }

    /**
     * Runs on its own thread. Without an IP it falls back to a discovery request for guid; with an
     * IP it sends BIND_AUDIO directly, and the peer's BIND_ACK is handled by the listener.
     */
    public void sendAudioDeviceBind(String guid,String audioIP){
        new Thread(()->{
            Log.i(Tag,"手动绑定远程声音源："+guid+" 它的IP地址为："+audioIP);
            if(TextUtils.isEmpty(audioIP))
            {
                sendAudioBroadcast(guid);
                return;
            }
            String json="{\"type\":\"BIND_AUDIO\",\"sn\":\""+App.deviceGuid+"\",\"data\":{\"ip\":'" + App.ipAddr + "',port:" + App.audioRemoteListen + "}}";
            sendUdpData(audioIP,json);
        }).start();
    }

    /**
     * udp发送数据
     * @param ipaddr 字符串地址
     * @param content 内容
     */
    public void sendUdpData(String ipaddr,String content){
        // Silently drops the data until init() has created the socket.
        if(udpServer==null)
            return;
        try{
            // Accepts a host name or a literal address; a resolution failure is printed and
            // nothing is sent.
            InetAddress ipAddress = InetAddress.getByName(ipaddr);
            sendUdpData(ipAddress,App.audioBroadcastPort,content);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * udp发送数据
     * @param ipAddress ip地址
     * @param port    端口
     * @param content 内容
     */
    public void sendUdpData(InetAddress ipAddress,int port,String content){
        if(udpServer==null)
            return;
        Log.i(Tag,String.format("发送udp数据 目标IP：%s 端口：%d 内容：%s",ipAddress,port,content));
        try {
            byte[] arrContent = content.getBytes(Charset.forName("UTF-8"));
            DatagramPacket packet = new DatagramPacket(arrContent, arrContent.length, ipAddress, port);
            // Local copy guards against stop() nulling the field between the check above and send.
            DatagramSocket server = udpServer;
            if(server!=null)
                server.send(packet);
        }
        catch (Exception e)
        {
            Log.e(Tag,"发送udp数据失败：" + e.getMessage());
        }
    }
}
