/*
 * Holds the app-wide state that the screens and the sound-source link share: settings loaded from
 * SharedPreferences and saved back to it, ports and addresses, status flags, and event slots that
 * the UI fills in. onCreate loads the settings and creates the device ID on first start. It also
 * prepares the IVR folder and registers the screen and connectivity receivers. Each connectivity
 * change goes through checkNetwork, which starts the sound-source listener when network and audio
 * permission are both present and tells the UI when the IP changes. Binding a sound source runs
 * setAudioTcpAddr, then initTcpMessage, which connects and logs in on a new thread; the link state
 * comes back through setTcpState.
 */
package com.daltatro.audiodevice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.daltatro.audiodevice.ivr.bean.VoiceIvrBean;
import com.daltatro.bean.VoiceBean;
import com.daltatro.delegate.AudioBindEvent;
import com.daltatro.delegate.AudioIVREvent;
import com.daltatro.delegate.BoolMsgEvent;
import com.daltatro.delegate.StringEvent;
import com.daltatro.delegate.VoidEvent;
import com.daltatro.localAudio.AudioDeviceManager;
import com.daltatro.localAudio.AudioDeviceTcp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Application: the settings kept in SharedPreferences, the ports and addresses of the sound
 * source link, the shared state and the events that MainActivity listens to.
 */
public class App extends Application {
    private static final String TAG = "App";
    /**
     * Set in onCreate, and every setter below writes through it, so no setter may be called before
     * the Application has been created.
     */
    private static SharedPreferences preferences = null;

    // ---------------------------- 设置（保存在SharedPreferences） ----------------------------
    public static String deviceGuid = "";   //本机ID，首次启动生成
    public static String audioGuid = "";    //绑定的声音源sn
    public static boolean autoAcceptCall = false;
    public static boolean autoIVR = false;
    public static boolean disScoAfterIVR = false;
    public static boolean voiceIVR = false;

    // ---------------------------- 端口与地址 ----------------------------
    public static int audioBroadcastListen = 18301; //本机局域网发现监听端口
    public static int audioBroadcastPort = 18300;   //声音源局域网发现端口
    public static int audioRemoteListen = 18303;    //本机语音监听端口
    public static int audioRemotePort = 18302;      //声音源语音端口（Online回复的audioPort覆盖）
    public static int audioTcpPort = 18310;         //声音源Tcp端口
    public static String audioIpAddr = "";          //声音源IP
    public static String audioBroadcastAddr = "255.255.255.255"; //发现广播的目标地址

    public static String verCode = "";
    public static String ipAddr = "";
    public static String old_ipAddr = "";
    public static String callLocalNumber = "";
    public static String callRemoteNumber = "";
    /**
     * Sound sources found on the LAN, keyed by sn with the IP as the value, as the link tests read
     * it.
     */
    public static HashMap<String, String> audio_Devices = new HashMap<>();
    public static final List<VoiceIvrBean> voiceIvrs = new ArrayList<>();
    public static VoiceBean IvrVoice = new VoiceBean();
    /**
     * Target of a pending WAV import for one IVR segment; VoiceIvrAdapter sets it together with
     * OnIvrImportAtvCallback just before it opens the file picker.
     */
    public static VoiceBean IvrVoiceDynamic = null;
    public static String IvrFolderPath = "";
    public static String IvrFilePath = "";

    /**
     * Together with isNetworkConnected, this gates the listener start in checkNetwork.
     */
    public static boolean isGrantedAudioPermission = false;
    public static boolean isNetworkConnected = false;
    public static boolean isBroadcastSuccess = false;
    public static boolean isCallConnected = false;
    public static boolean isMainAtvInit = false;
    /**
     * Starts true and is then kept in step by the screen receiver registered in onCreate.
     */
    public static boolean isScreenOn = true;
    public static boolean isTcpConnected = false;

    // ---------------------------- 界面事件 ----------------------------
    public static StringEvent OnFormStateChange;
    public static VoidEvent OnFormSipYellow;
    public static StringEvent OnFormResetLocalIpView;
    public static BoolMsgEvent OnFormNetworkStateChange;
    public static AudioIVREvent OnFormRemoteAudio;
    public static AudioBindEvent OnFormAudioBind;
    public static VoidEvent OnIvrImportAtvCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("audiodevice", MODE_PRIVATE);
        deviceGuid = preferences.getString("deviceGuid", "");
        if (TextUtils.isEmpty(deviceGuid)) {
            // A random UUID has 36 characters, four of them dashes, so removing the dashes gives a
            // 32-character hex ID; it is saved so that later starts reuse it.
            deviceGuid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("deviceGuid", deviceGuid).apply();
        }
        audioGuid = preferences.getString("audioGuid", "");
        autoAcceptCall = preferences.getBoolean("autoAcceptCall", false);
        autoIVR = preferences.getBoolean("autoIVR", false);
        disScoAfterIVR = preferences.getBoolean("disScoAfterIVR", false);
        voiceIVR = preferences.getBoolean("voiceIVR", false);
        // If the package lookup fails, the exception is printed and verCode keeps its empty
        // default.
        try {
            verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        IvrFolderPath = getFilesDir().getAbsolutePath() + "/ivr/";
        // The folder is created here so that IvrFilePath points into a folder that exists; mkdirs
        // does nothing when the folder is already there.
        new File(IvrFolderPath).mkdirs();
        IvrFilePath = IvrFolderPath + "voice_10086.wav";

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter delivers only these two actions, so any action other than SCREEN_ON
                // means the screen went off.
                isScreenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            }
        }, screenFilter);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkNetwork(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs once directly so that the network flag and the IP are set at start, without waiting
        // for a connectivity broadcast.
        checkNetwork(this);
    }

    /**
     * 网络状态变化：网络可用且已有录音权限时启动声音源监听；本机IP变化时通知界面
     */
    static void checkNetwork(Context context) {
        // When there is no active network info, or it is not connected, isNetworkConnected becomes
        // false and ip becomes empty.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        isNetworkConnected = info != null && info.isConnected();
        // The listener is started on every call that finds both network and permission, not only
        // when something changes.
        if (isNetworkConnected && isGrantedAudioPermission) AudioDeviceManager.getInstance().init();
        String ip = isNetworkConnected ? NetworkManager.getIPAddress(context) : "";
        // The callbacks fire only on a change. Example: at start with no network, ip is "" and
        // equals the initial old_ipAddr, so nothing fires. A later connection with a LAN address
        // differs, so both fields take that address and the UI is told. Losing the network sets
        // both fields back to "" and the UI is told again.
        if (!ip.equals(old_ipAddr)) {
            Log.i(TAG, "本机IP已变更：" + old_ipAddr + " -> " + ip);
            ipAddr = old_ipAddr = ip;
            if (OnFormSipYellow != null) OnFormSipYellow.callback();
            if (OnFormResetLocalIpView != null) OnFormResetLocalIpView.callback(ip);
        }
    }

    /**
     * Each setter updates the static field at once and saves it with apply, which writes in the
     * background; in this file, preferences are read back only in onCreate.
     */
    public static void setAudioGuid(String guid) {
        audioGuid = guid;
        preferences.edit().putString("audioGuid", guid).apply();
    }

    public static void setPreferenceAutoAccept(boolean b) {
        autoAcceptCall = b;
        preferences.edit().putBoolean("autoAcceptCall", b).apply();
    }

    public static void setPreferenceAutoIVR(boolean b) {
        autoIVR = b;
        preferences.edit().putBoolean("autoIVR", b).apply();
    }

    public static void setPreferenceAfterIVR(boolean b) {
        disScoAfterIVR = b;
        preferences.edit().putBoolean("disScoAfterIVR", b).apply();
    }

    public static void setPreferenceVoiceIVR(boolean b) {
        voiceIVR = b;
        preferences.edit().putBoolean("voiceIVR", b).apply();
    }

    /**
     * 声音源绑定成功：记录其地址并建立Tcp连接
     */
    public static void setAudioTcpAddr(String sn, String ip, int port) {
        // The address is stored in the fields and in the Tcp singleton before connecting.
        // initTcpMessage returns at once and reports nothing to the caller.
        Log.i(TAG, String.format("声音源%s Tcp地址：%s:%d", sn, ip, port));
        audioIpAddr = ip;
        audioTcpPort = port;
        AudioDeviceTcp.getInstance().setIpPort(ip, port);
        initTcpMessage();
    }

    /**
     * 后台连接声音源Tcp，连接成功后登录
     */
    public static void initTcpMessage() {
        // A new thread is started on each call. sendLogin is sent only when init reports success;
        // a failed init ends the thread with nothing else done.
        new Thread(() -> {
            if (AudioDeviceTcp.getInstance().init()) {
                AudioDeviceTcp.getInstance().sendLogin();
            }
        }).start();
    }

    public static void setTcpState(boolean isConn) {
        // The field is stored before the callback, so a listener that reads isTcpConnected inside
        // the callback sees the new value.
        isTcpConnected = isConn;
        if (OnFormNetworkStateChange != null) OnFormNetworkStateChange.callback(isConn);
    }
}
