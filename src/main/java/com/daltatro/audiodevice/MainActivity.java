/*
 * Runs the phone-side screen for a remote audio source device: it shows identity, IP and call
 * state, sends call control through AudioDeviceTcp, forwards recorded microphone frames to
 * UdpAudioListener, and plays voice frames pushed in from the network. onCreate binds the views,
 * hooks this screen into the static App callbacks and AudioProcessor, chains the storage and audio
 * permission requests into AudioDeviceManager.init, and loads the IVR greeting on a worker thread.
 * Remote state codes arrive on any thread through audioIvrAI and are moved to the UI thread, where
 * dealRemoteAudioState enters or leaves call mode. During a connected call an optional IVR WAV is
 * fed out frame by frame from JniTimer ticks. onDestroy detaches every callback before the
 * superclass call.
 */
package com.daltatro.audiodevice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalvezo.dialerdemo.JniTimer;
import com.dalvezo.rtclib.RecordListener;
import com.dalvezo.rtclib.audio.AudioProcessor;
import com.dalvezo.rtclib.codecs.AudioEcho;
import com.daltatro.audiodevice.dao.PcmToWavUtil;
import com.daltatro.audiodevice.dialog.DtmfDialog;
import com.daltatro.audiodevice.dialog.SingleLineDialog;
import com.daltatro.audiodevice.dialog.SingleSelectDialog;
import com.daltatro.audiodevice.dialog.VoicePlayerDialog;
import com.daltatro.audiodevice.dialog.VoiceRecorderDialog;
import com.daltatro.audiodevice.ivr.IvrDao;
import com.daltatro.audiodevice.ivr.IvrDbManager;
import com.daltatro.bean.udp.UdpDataPackage;
import com.daltatro.delegate.AudioBindEvent;
import com.daltatro.delegate.AudioIVREvent;
import com.daltatro.delegate.VoidEvent;
import com.daltatro.localAudio.AudioDeviceManager;
import com.daltatro.localAudio.AudioDeviceTcp;
import com.daltatro.localAudio.UdpAudioListener;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    private static final int TIME_INTERVAL = 2000; //返回键两次按下的间隔，2秒内再次按下则退出
    /**
     * Request code for the WAV picker started by btnIvrImport; onActivityResult acts only on
     * results carrying this code.
     */
    public static final int PICK_WAV_FILE = 31;
    /* Call Controls */
    TextView lbAudioSrc, lbGuid, lbAudioGuid, lbCallState, lbCurrDest,lbDtmfChar, lbLocalIP,  lbVerCode;
    /**
     * imgFalsh doubles as an answer button, but it is clickable only while
     * showAnimFlashVisible(true) has made it visible.
     */
    View btnSetting, btnHorn, imgCallOff, imgFalsh, pnlReBind, btnReBindRemote, pnlDtmfChar;
    View menuAudioScan, menuTell, menuDTMF, menuSetting;
    TextView btnPTT;
    PopupWindow popupWindow=null;
    View popMenuView = null;
    AnimationDrawable anim;
    /**
     * Set by an incoming or outgoing call state, or by a manual dial. It gates the answer and
     * hang-up buttons and is cleared only by exitCallMode.
     */
    boolean isCalling = false;
    boolean bMute = false;
    /**
     * Flipped by btnHorn and forced to false by viewCallEndBtnText when a call ends.
     */
    boolean bSpeakerOn = true;
    /**
     * Wall-clock milliseconds at call start. runVTime measures elapsed time from it, and it is
     * reset to 0 when the call ends.
     */
    long mVoiceTime = 0;
    Handler hdlVTime = new Handler();
    String strVTime = "";
    private AudioManager mAudioManager;
    /**
     * While false, runVTime keeps rescheduling itself; exitCallMode sets it true so the next tick
     * clears the duration suffix and stops.
     */
    boolean isHangup = false;
    /**
     * Last state text. Keeping it lets runVTime redraw the label as this text plus the changing
     * duration suffix.
     */
    String strDisplay = "";
    /**
     * Computes whole seconds since mVoiceTime and adds a minutes part only past 59 seconds, e.g.
     * 125 s gives 2分 followed by 5秒. It re-posts itself every second until isHangup is set.
     * Exceptions, such as a view that is already gone, are printed and then swallowed.
     */
    Runnable runVTime = new Runnable() {
        @Override
        public void run() {
            try {
                int vtime = (int) ((new Date().getTime() - mVoiceTime) / 1000);
                strVTime = "-时长" + (vtime > 59 ? (vtime / 60) + "分" : "")
                        + (vtime % 60) + "秒";
                if (!isHangup) {
                    hdlVTime.postDelayed(this, 1000);
                } else {
                    strVTime = "";
                }
                lbCallState.setText(strDisplay + strVTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private long mBackPressedTime;
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy. It serves as the
     * Context for dialogs, permission calls and the popup.
     */
    public static MainActivity ctx = null;

    /**
     * 自带计时器，计时器按钮
     */
    Chronometer chromTimer;
    /**
     * 计时器界面设置
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    /**
     * Shows the time elapsed since the chronometer base as HH:mm:ss. Because sdf is pinned to
     * GMT+0 below, 3,725,000 ms formats as 01:02:05 and not shifted by the local zone offset.
     */
    Chronometer.OnChronometerTickListener onChronometerTick = chronometer -> {
        chronometer.setText(sdf.format(System.currentTimeMillis() - chronometer.getBase()));
    };
    View pnlStateBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); // 弹出输入法时平移窗口
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // 音频控制
        this.mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // ----------------------------------------- 窗体初始化 --------
        ctx = this;

        // 绑定计时器
        chromTimer = findViewById(R.id.chromTimer);
        chromTimer.setOnChronometerTickListener(onChronometerTick);
        // The elapsed duration is formatted as if it were an epoch time, so the zone must be UTC
        // or the local offset would be added to every reading.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        pnlStateBg = findViewById(R.id.pnlStateBg);
        // Yellow marks the not-connected state. Pairing, an online state or a restored network
        // later switch it to transparent.
        pnlStateBg.setBackgroundResource(R.color.yellow);
        // -----------------------------------------------------绑定按钮
        lbAudioSrc = findViewById(R.id.lbAudioSrc);
        lbGuid = findViewById(R.id.lbGuid);
        lbLocalIP = findViewById(R.id.lbLocalIP);
        lbAudioGuid = findViewById(R.id.lbAudioGuid);
        lbCallState = findViewById(R.id.lbCallState);
        lbCurrDest = findViewById(R.id.lbCurrDest);
        lbVerCode = findViewById(R.id.lbVerCode);

        btnSetting = findViewById(R.id.btnSetting);
        btnHorn = findViewById(R.id.btnHorn);
        imgCallOff = findViewById(R.id.imgCallOff);
        btnPTT = findViewById(R.id.btnPTT);
        imgFalsh = findViewById(R.id.imgFalsh);

        pnlReBind = findViewById(R.id.pnlReBind);
        btnReBindRemote = findViewById(R.id.btnReBindRemote);

        pnlDtmfChar = findViewById(R.id.pnlDtmfChar);
        lbDtmfChar = findViewById(R.id.lbDtmfChar);
        // Hidden until the peer sends a DTMF digit during a connected call.
        pnlDtmfChar.setVisibility(View.GONE);

        btnSetting.setOnClickListener(this);
        btnHorn.setOnClickListener(this);
        imgCallOff.setOnClickListener(this);
        btnPTT.setOnClickListener(this);
        imgFalsh.setOnClickListener(this);
        btnReBindRemote.setOnClickListener(this);
        // ------------------------------------------ 振铃动画 ---------------------
        anim = (AnimationDrawable) imgFalsh.getBackground();

        // -----------------------------------------------绑定菜单按钮
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The menu view is inflated and measured once. showPopWindow wraps this same view in a new
        // PopupWindow on each open.
        popMenuView = layoutInflater.inflate(R.layout.layout_main_popupwindow, null);
        popMenuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        menuAudioScan = popMenuView.findViewById(R.id.menuAudioScan);
        menuTell = popMenuView.findViewById(R.id.menuTell);
        menuDTMF = popMenuView.findViewById(R.id.menuDTMF);
        menuSetting = popMenuView.findViewById(R.id.menuSetting);
        menuAudioScan.setOnClickListener(this);
        menuTell.setOnClickListener(this);
        menuDTMF.setOnClickListener(this);
        menuSetting.setOnClickListener(this);
        // -----------------------------------------------------
        // 初始化数据库
        IvrDbManager.getInstance().init(this);

        // --------------------------------------------------事件绑定
        App.OnFormStateChange = s -> setNetworkState(s);
        App.OnFormSipYellow = () -> doNetWorkDisconnYellow();
        App.OnFormResetLocalIpView = s -> resetLocalIpView(s);

        // Registers audioEvent so each recorded microphone frame is forwarded to UdpAudioListener.
        AudioProcessor.getInstance().setup(ctx, audioEvent);
        App.OnFormNetworkStateChange = isConn -> networkStateChange(isConn);
        App.OnFormRemoteAudio = audioIvrAI;
        App.OnFormAudioBind = audioRemoteBind;

        // --------------------- 获取本机ip地址 -------------------------------
        App.ipAddr = App.old_ipAddr = NetworkManager.getIPAddress(ctx);

        // ---------------------- 初始化显示内容 -----------------------------------
        String dip = "手机ID：" + App.deviceGuid;
        lbGuid.setText(dip);

        dip = "本机IP：" + App.ipAddr;
        lbLocalIP.setText(dip);

        dip = "声音源：" + App.audioGuid;
        lbAudioGuid.setText(dip);

        dip = "状态：未绑定声音源";
        lbCallState.setText(dip);
        lbCurrDest.setText("呼叫对象：");

        dip = "当前版本：" +  App.verCode;
        lbVerCode.setText(dip);
        // --------------------- 申请Sdcard权限 ---------------------
        checkPermissionStorage();

        // 初始化界面
        initIvrView();

        // Must run after initIvrView, because the worker it starts hands lvVoiceIVR to
        // IvrDao.initData.
        loadIvrRawData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shutdown order is device manager, timer owner, then database, with the static ctx and
        // the callbacks into this screen cleared before the superclass call.
        AudioDeviceManager.getInstance().stop();
        // 停止定时器
        IvrDao.getInstance().release();
        // 释放数据库链接
        IvrDbManager.getInstance().release();
        // Drops any pending duration tick so runVTime does not touch lbCallState after the screen
        // is gone.
        hdlVTime.removeCallbacks(runVTime);
        App.OnFormStateChange = null;
        App.OnFormSipYellow = null;
        App.OnFormResetLocalIpView = null;
        App.OnFormNetworkStateChange = null;
        App.OnFormRemoteAudio = null;
        App.OnFormAudioBind = null;
        // Detaches the recorder callback and the Context from the AudioProcessor singleton.
        AudioProcessor.getInstance().setup(null, null);
        ctx = null;
        super.onDestroy();
    }

    /**
     * ------------------------------------呼叫拨号事件----------------------------------
     */
    void showAnimFlashVisible(boolean isStart) {
        // Visibility, clickability and the animation change together, so the flash image accepts
        // taps only while it is showing.
        if (isStart) {
            imgFalsh.setClickable(true);
            imgFalsh.setVisibility(View.VISIBLE);
            anim.start();
        } else {
            anim.stop();
            imgFalsh.setClickable(false);
            imgFalsh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnSetting) {
            this.showPopWindow(view);
        } else if (view == menuAudioScan) {
            // 声音源扫描
            this.dismissPopWindow();
            // Asks the device manager to broadcast a scan for audio source devices, with an empty
            // argument.
            AudioDeviceManager.getInstance().sendAudioBroadcast("");
        } else if (view == menuTell) {
            this.dismissPopWindow();
            SingleLineDialog dialogTell = new SingleLineDialog(ctx, "请输入要呼叫的号码");
            dialogTell.setInputType(InputType.TYPE_CLASS_TEXT);
            dialogTell.setInputLength(50);
            dialogTell.setInputText("10086");
            // The number is dialled only when trimmed input is non-empty and the device TCP link
            // reports isInit; otherwise the tap does nothing. isCalling is set before sending so
            // the hang-up button works at once.
            dialogTell.setPosBtnOnClickListener("发起呼叫",(okView)->{
                final String tellNumber = dialogTell.getInputText();
                dialogTell.dismissDialog();
                if(!TextUtils.isEmpty(tellNumber)) {
                    // 执行呼叫对象
                    Log.i(TAG, String.format("手动呼叫号码：%s", tellNumber));
                    // 通知声音源设备直接呼叫
                    if(AudioDeviceTcp.getInstance().isInit) {
                        isCalling = true;
                        lbCurrDest.setText("呼叫对象：" + tellNumber);
                        AudioDeviceTcp.getInstance().sendCallPhone(tellNumber);
                    }
                }
            });
            dialogTell.showDialog();
        } else if (view == menuDTMF) {
            // DTMF
            this.dismissPopWindow();
            DtmfDialog dtmfDlg = new DtmfDialog(ctx, "按下发送DTMF字符");
            dtmfDlg.showDialog();
        } else if (view == menuSetting) {
            // 设置页
            this.dismissPopWindow();
        } else if (view == btnReBindRemote) {
            // 重新绑定声音源
            String oldPhone = App.audioGuid;
            // The dialog preselects the current source. An empty selection returns before dismiss,
            // so the dialog stays open. Picking the same source closes it without rebinding. An
            // unknown source is bound with an empty IP.
            SingleSelectDialog dialogRebind = new SingleSelectDialog(ctx, "声音源绑定", oldPhone);
            dialogRebind.reloadListView();
            dialogRebind.setPosBtnOnClickListener("绑定声音",(okView)->{
                String phoneNumber = dialogRebind.getSelectPhone();
                if(TextUtils.isEmpty(phoneNumber)) return;
                dialogRebind.dismissDialog();
                if(!phoneNumber.equals(oldPhone)) {
                    String remoteIp = App.audio_Devices.containsKey(phoneNumber) ? App.audio_Devices.get(phoneNumber) : "";
                    AudioDeviceManager.getInstance().sendAudioDeviceBind(phoneNumber, remoteIp);
                    pnlReBind.setVisibility(View.GONE);
                    lbCallState.setText("状态：声音源-" + phoneNumber);
                }
            });
            dialogRebind.showDialog();
        } else if (view == btnHorn) {
            // 扬声器
            bSpeakerOn = !bSpeakerOn;
            setSpeakerOn(bSpeakerOn);
        } else if (view == btnPTT || view == imgFalsh) {
            // 接听
            if(isCalling ) {
                // The answer request goes out only while the button shows the 接听 label set by
                // state 1. Clearing the label afterwards stops a second tap from sending it again.
                if("接听".equals(btnPTT.getText().toString())) {
                    AudioDeviceTcp.getInstance().sendAcceptCall();
                    btnPTT.setText("");
                }
            }
        } else if (view == imgCallOff) {
            // 挂机
            if (isCalling ) {
                // Only the request is sent here; the UI is reset when state 5 or 6 comes back.
                AudioDeviceTcp.getInstance().sendTerminateCall();
            }
        }
    }

    /***
     * 显示popupWindow
     * @param view
     */
    public void showPopWindow(View view) {
        // 获取windowManager
        WindowManager windMgr = (WindowManager) ctx.getSystemService(WINDOW_SERVICE);
        // The popup takes 30% of the display width, e.g. a 1080 px display gives 324 px.
        int windWidth = windMgr.getDefaultDisplay().getWidth();
        // 设置PopupWindow的View
        popupWindow = new PopupWindow(popMenuView, windWidth * 3 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 获取view的location
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // 设置popupWindow的背景
        popupWindow.setFocusable(true);
        // A background drawable together with focus lets the popup close on back or on a touch
        // outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置显示的位置
        popupWindow.showAsDropDown(view);
    }

    /**
     * 销毁弹出框
     */
    public void dismissPopWindow() {
        // popupWindow stays null until the menu has been opened once.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    // ------------------------------------------ 权限申请管理 -----------------
    final int WRITE_EXTERNAL_STORAGE_REQ = 21;
    final int RECORD_AUDIO_REQ = 22;

    /**
     * If read access is missing, it requests read and write storage and returns false;
     * onRequestPermissionsResult then continues the chain. If read access is already granted, it
     * goes straight on to checkPermissionAudio and returns true.
     */
    boolean checkPermissionStorage() {
        Log.i(TAG, "checkPermissionStorage " + Manifest.permission.READ_EXTERNAL_STORAGE +" "+ WRITE_EXTERNAL_STORAGE_REQ);
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] p = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(ctx, p, WRITE_EXTERNAL_STORAGE_REQ);
            return false;
        }
        checkPermissionAudio();
        return true;
    }

    /**
     * Returns false while the record-audio request is pending. Once granted, it records the grant
     * and starts AudioDeviceManager, but only when the network is already marked connected.
     */
    boolean checkPermissionAudio() {
        Log.i(TAG, "checkPermissionAudio " + Manifest.permission.RECORD_AUDIO +" "+ RECORD_AUDIO_REQ);
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] p = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
            ActivityCompat.requestPermissions(ctx, p, RECORD_AUDIO_REQ);
            return false;
        }
        App.isGrantedAudioPermission = true;
        if(App.isGrantedAudioPermission && App.isNetworkConnected) AudioDeviceManager.getInstance().init();
        return true;
    }

    /**
     * Checks the given permission. If it is missing, it requests the fixed pair RECORD_AUDIO and
     * INTERNET under reqCode and returns false.
     */
    public static boolean checkSelfPermission(Activity act, String permission, int reqCode) {
        Log.i("tester", "checkSelfPermission " + permission + " " + reqCode);
        if (ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
            String[] p = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};
            ActivityCompat.requestPermissions(act, p, reqCode);
            return false;
        }
        return true;
    }

    /**
     * Only the first result is examined. A storage denial ends the chain, so audio permission is
     * never requested; an audio denial clears App.isGrantedAudioPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionAudio();
            }
        }else if (requestCode == RECORD_AUDIO_REQ) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                App.isGrantedAudioPermission = true;
                if(App.isNetworkConnected) AudioDeviceManager.getInstance().init();
            } else {
                App.isGrantedAudioPermission = false;
            }
        }
    }

    // ----------------------------------------- end 权限申请管理  -----------------------------------------------
    /**
     * ------------------------------------------ 通话事件 -----------------------------------------------
     */
    void setStateText(String state) {
        strDisplay = state;
        lbCallState.setText(strDisplay + strVTime);
    }

    /**
     * App.isCallConnected must be set before setStartVoiceIVR, which starts the IVR only for a
     * connected call. The duration ticker and chronometer start last, and isAudioConn is reset to
     * true.
     */
    void startCallMode() {
        App.isCallConnected = true;
        setStartVoiceIVR();
        // 开始夲通音频播放
        AudioProcessor.getInstance().startPlay();
        // 开始本机音频录制播（录音对话框会替换录音回调，通话前重新注册）
        AudioProcessor.getInstance().setup(ctx, audioEvent);
        AudioProcessor.getInstance().startRecord(false);
        //-------------- 设置状态栏显示 ---------------------
        setStateText("通话中...");
        IvrDao.getInstance().reloadList();
        // ---------------- 记录当前时间 --------------
        mVoiceTime = new Date().getTime();
        isHangup = false;

        chromTimer.setBase(System.currentTimeMillis());
        chromTimer.start();
        // The first duration update comes one second after the call connects.
        hdlVTime.postDelayed(runVTime, 1000);

        isAudioConn = true;
    }

    /**
     * Stops playback, recording and echo processing, then resets the call UI. isHangup makes any
     * pending runVTime tick stop on its own. The peer DTMF digits are cleared and hidden.
     */
    void exitCallMode() {
        // -------------------- 停止本地音频解码播放 ----------------
        isCalling = false;
        App.isCallConnected = false;
        AudioProcessor.getInstance().stopPlay();
        AudioProcessor.getInstance().stopRecord();
        AudioEcho.release();
        //-------------------------- 设置状态栏显示 -------------------
        viewCallEndBtnText();
        IvrDao.getInstance().reloadList();
        isHangup = true;
        strVTime = "";
        mVoiceTime = 0;
        lbCurrDest.setText("呼叫对象：");

        chromTimer.setBase(SystemClock.elapsedRealtime());
        chromTimer.setText("00:00:00");
        chromTimer.stop();

        isAudioConn = true;
        sb_dtmf.setLength(0);
        pnlDtmfChar.setVisibility(View.GONE);
        lbDtmfChar.setText(sb_dtmf.toString());
    }

    /**
     * Turns echo processing on and puts AudioManager into speakerphone communication mode; any
     * exception from AudioManager is ignored.
     */
    void setSpeakerOn(boolean isSpeakerOn) {
        AudioProcessor.echoEnabled = true;
        try {
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
        }
    }

    public boolean isSpeakerOn() {
        return true;
    }

    /**
     * Resets the speaker and mute flags after a call and reapplies the audio routing.
     */
    void viewCallEndBtnText() {
        bSpeakerOn = false;
        bMute = false;
        setSpeakerOn(false);
    }

    /**
     * 处理远程声音源的状态通知，需在主线程调用
     */
    void dealRemoteAudioState(int state, String info) {
        // Codes: 0 paired, 1 incoming call, 2 outgoing call, 3 ringing, 4 connected, 5 not
        // answered, 6 ended, 7 mute change, 8 playback route change. Any other code is ignored.
        // Callers must already be on the UI thread; audioIvrAI takes care of that.
        switch (state) {
            case 0:{
                String dip = "状态：已配对-" + info;
                lbCallState.setText(dip);
                pnlStateBg.setBackgroundColor(Color.TRANSPARENT);
                break;
            }
            case 1: {
                // ----------------------振铃开始
                isCalling = true;
                lbCurrDest.setText("呼叫对象：" + App.callRemoteNumber);
                String msg = "收到新来电" + App.callRemoteNumber;
                setStateText(msg);
                btnPTT.setText("接听");
                btnPTT.setEnabled(true);
                // Obtains the AudioEcho singleton ahead of the call; exitCallMode later calls
                // AudioEcho.release().
                AudioEcho.getInstance();
                // With auto-accept on, the call is answered right away, without waiting for a tap.
                if(App.autoAcceptCall) AudioDeviceTcp.getInstance().sendAcceptCall();
            }
            break;
            case 2: {
                // ---------------------- 呼叫开始
                isCalling = true;
                btnPTT.setText("");
                lbCurrDest.setText("呼叫对象：" + App.callRemoteNumber);
                String msg = "呼叫" + App.callRemoteNumber;
                setStateText(msg);
                // During an outgoing call the answer button is disabled; a new incoming call
                // (state 1) enables it again.
                btnPTT.setEnabled(false);
                AudioEcho.getInstance();
            }
            break;
            case 3: {
                // ----------------------- 开始振铃动画
                showAnimFlashVisible(true);
                // Playback is started during ringing, before startCallMode starts it again on
                // connect.
                AudioProcessor.getInstance().startPlay();
                String msg = "正在振铃...";
                setStateText(msg);
            }
            break;
            case 4: {
                // ---------------------- 开始通话
                btnPTT.setText("");
                showAnimFlashVisible(true);
                // Clears earlier digits so the panel shows only DTMF sent during this call.
                sb_dtmf.setLength(0);
                startCallMode();
            }
            break;
            case 5: {
                exitCallMode();
                btnPTT.setText("");
                String msg = "呼叫未被接通";
                setStateText(msg);
                showAnimFlashVisible(false);
            }
            break;
            case 6: {
                exitCallMode();
                btnPTT.setText("");
                String msg = "通话已结束";
                setStateText(msg);
                showAnimFlashVisible(false);
                // Stops any IVR timer still running and, if configured, sends the SCO disconnect.
                this.setOnCompletion();
            }
            break;
            case 7: {
                // An info value of "1" means muted; any other value means unmuted.
                String msg = "通话" + ("1".equals(info) ? "已静音" : "取消静音");
                setStateText(msg);
            }
            break;
            case 8: {
                // 声音播放切换
                isAudioConn = "1".equals(info);
                String msg = "通话声音" + (isAudioConn ? "转座席播放" : "已切换手机播放!");
                setStateText(msg);
                showAnimFlashVisible(isAudioConn);
            }
            break;
        }
    }

    /**
     * Called from App hooks that may run off the UI thread, so all view work is posted. Only a
     * state beginning with 在线 clears the yellow background.
     */
    public void setNetworkState(String s){
        runOnUiThread(()-> {
            lbCallState.setText("状态：" + s);
            if (s.startsWith("在线")) {
                pnlStateBg.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    public void doNetWorkDisconnYellow(){
        runOnUiThread(()-> {
            lbCallState.setText("状态：网络已变更");
            pnlStateBg.setBackgroundResource(R.color.yellow);
        });
    }

    public void resetLocalIpView(String ip){
        runOnUiThread(()-> lbLocalIP.setText("本机IP：" + ip));
    }

    public void networkStateChange(boolean isConn){
        runOnUiThread(()-> {
            if (isConn){
                pnlStateBg.setBackgroundColor(Color.TRANSPARENT);
            }else{
                lbCallState.setText("状态：已断开声音源");
                pnlStateBg.setBackgroundResource(R.color.yellow);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. A first press at t and a second at t+1500 close the
        // screen; a second at t+2500 only restarts the window.
        if(System.currentTimeMillis() - mBackPressedTime < TIME_INTERVAL){//如果两次按下的时间差小于2秒，则退出应用
            super.onBackPressed();
            finish();
        }else{//两次按下的时间差大于2秒，则不退出应用，并将第二次按下的时间覆盖第一次按下的时间
            mBackPressedTime = System.currentTimeMillis();
        }
    }


    // -------------------------------------------- 呼叫控制 --------------------
    boolean isAudioConn = true;  //通话声音是否在座席播放
    /**
     * Handles three kinds of event. State codes are posted to the UI thread. Peer voice frames are
     * played straight away on the calling thread. DTMF digits are shown only while a call is
     * connected.
     */
    AudioIVREvent audioIvrAI = new AudioIVREvent() {
        @Override
        public void callback(int AudioCode, String info) {
            runOnUiThread(()->dealRemoteAudioState(AudioCode, info));
        }
        @Override
        public void onBluetoothVoice(byte[] voice, int size) {
            AudioProcessor.getInstance().playFrame(voice, size);
        }

        @Override
        public void onBluetoothDtmf(String key) {
            Log.i(TAG, "界面收到通话对方按下的dtmf按键值：" + key);
            // 通话中才显示对方按下的DTMF
            if (App.isCallConnected) {
                // The digits are kept and shown on the UI thread only, like their clearing.
                runOnUiThread(()-> {
                    sb_dtmf.append(key);
                    pnlDtmfChar.setVisibility(View.VISIBLE);
                    lbDtmfChar.setText(sb_dtmf.toString());
                });
            }
        }

    };

    /**
     * Peer DTMF digits for the current call. It is cleared on connect and on exit, and appended
     * only on the UI thread.
     */
    StringBuilder sb_dtmf = new StringBuilder();

    /**
     * Each recorded microphone frame is sent as it arrives to the audio source device through
     * UdpAudioListener.
     */
    RecordListener audioEvent = new RecordListener() {
        @Override
        public void onRecordVoice(byte[] data, int len) {
            // 发送给声音源设备
            UdpAudioListener.getInstance().sendMicRtpData(data, len);
        }
    };


    /**
     * -------- 远程声音源状态变更通知 --------
     */

    AudioBindEvent audioRemoteBind = new AudioBindEvent() {
        // The rebind panel is shown only while at least one remote device is known.
        @Override
        public void OnRemoteCount(HashMap<String, String> phoneList) {
            Log.i(TAG, "主界面刷新远程声音源列表 总数：" + phoneList.size());
            runOnUiThread(()-> pnlReBind.setVisibility(phoneList.size() > 0 ? View.VISIBLE : View.GONE));
        }

        @Override
        public void OnBindAudio(UdpDataPackage data, String ip, int port) {
            Log.i(TAG, "收到远程声音设备主动发来的绑定请求 IP："+ip + " Port：" + port);
        }
    };



    // =====================================页签控制==========================================
    /**
     * IVR操作界面控件
     */
    View pnlIVR, btnIvrImport, btnIvrRecord, btnIvrPlay;
    View pnlVoiceIVR, btnVoiceIVR, btnVoiceUpload;
    ListView lvVoiceIVR;
    CheckBox chkAutoAccept, chkAutoIVR, chkAfterIVR, chkVoiceIVR;

    /**
     * Listeners are attached before the saved states are applied. A saved value that differs from
     * the layout state therefore goes through onCheckedChange, which shows the panels and writes
     * the preference again.
     */
    void initIvrView() {
        /// 用于列表所用
        pnlIVR = findViewById(R.id.pnlIVR);
        btnIvrImport = findViewById(R.id.btnIvrImport);
        btnIvrRecord = findViewById(R.id.btnIvrRecord);
        btnIvrPlay = findViewById(R.id.btnIvrPlay);
        //用于列表所用
        pnlVoiceIVR = findViewById(R.id.pnlVoiceIVR);
        btnVoiceIVR = findViewById(R.id.btnVoiceIVR);
        btnVoiceUpload = findViewById(R.id.btnVoiceUpload);
        lvVoiceIVR = findViewById(R.id.lvVoiceIVR);
        btnVoiceIVR.setOnClickListener(view -> IvrDao.getInstance().onAddIvrClick(view));
        // VoiceIVR空内容
        TextView empty = findViewById(R.id.emptyVoiceIVR);
        lvVoiceIVR.setEmptyView(empty);

        // -----------------------------------------
        chkAutoAccept = findViewById(R.id.chkAutoAccept);
        chkAutoIVR = findViewById(R.id.chkAutoIVR);
        chkVoiceIVR = findViewById(R.id.chkVoiceIVR);
        chkAfterIVR = findViewById(R.id.chkAfterIVR);
        chkAutoAccept.setOnCheckedChangeListener(onCheckedChange);
        chkAutoIVR.setOnCheckedChangeListener(onCheckedChange);
        chkVoiceIVR.setOnCheckedChangeListener(onCheckedChange);
        chkAfterIVR.setOnCheckedChangeListener(onCheckedChange);

        btnIvrImport.setOnClickListener(onClick);
        btnIvrRecord.setOnClickListener(onClick);
        btnIvrPlay.setOnClickListener(onClick);
        //----------------
        chkAutoAccept.setChecked(App.autoAcceptCall);
        chkAutoIVR.setChecked(App.autoIVR);
        chkAfterIVR.setChecked(App.disScoAfterIVR);
        chkVoiceIVR.setChecked(App.voiceIVR);
    }

    /**
     * Auto-IVR on shows the IVR panel and the after-IVR box and starts the IVR if a call is live;
     * off stops the IVR and unchecks after-IVR. Checking either after-IVR or voice IVR unchecks
     * the other, so both are never on together.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView == chkAutoAccept){
                App.setPreferenceAutoAccept(isChecked);
            }else if(buttonView == chkAutoIVR){
                pnlIVR.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                chkAfterIVR.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                if(!isChecked) {
                    setOnCompletion();
                    App.setPreferenceAutoIVR(false);
                    chkAfterIVR.setChecked(false);
                }else{
                    App.setPreferenceAutoIVR(true);
                    setStartVoiceIVR();
                }
            }else if(buttonView == chkAfterIVR){
                App.setPreferenceAfterIVR(isChecked);
                if(isChecked) chkVoiceIVR.setChecked(false);
                // Unchecking after-IVR during a call whose audio was moved to the phone
                // (isAudioConn false) asks the device to reconnect SCO.
                if(!isChecked && App.isCallConnected && !isAudioConn){
                    // 通话中且声音已切到手机时，重新连接SCO
                    AudioDeviceTcp.getInstance().sendConnectSCO();
                }
            }else if(buttonView == chkVoiceIVR){
                pnlVoiceIVR.setVisibility(isChecked ? View.VISIBLE:View.GONE);
                App.setPreferenceVoiceIVR(isChecked);
                if(isChecked) chkAfterIVR.setChecked(false);
            }
        }
    };

    View.OnClickListener onClick = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if(view == btnIvrImport){
                // The import targets the main IVR voice, with a no-op completion callback.
                App.IvrVoiceDynamic = App.IvrVoice;
                App.OnIvrImportAtvCallback =()->{};
                Intent backupIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // Restricts the picker to openable WAV audio content.
                backupIntent.setType("audio/wav");
                backupIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(backupIntent, PICK_WAV_FILE);
            }else if(view == btnIvrRecord){
                VoiceRecorderDialog dialog = new VoiceRecorderDialog(ctx, "手动录制IVR开场白声音", App.IvrVoice);
                dialog.showDialog();
            }else if(view == btnIvrPlay) {
                VoicePlayerDialog dialog = new VoicePlayerDialog(ctx, "试听IVR开场白文件", App.IvrVoice);
                dialog.showDialog();
            }
        }
    };


    /**
     * Passed to getCurrBuffer as the finish callback. It runs setOnCompletion, which stops the
     * timer and may drop SCO.
     */
    VoidEvent onPlayFinished = () -> {
        setOnCompletion();
    };
    /**
     * Runs on a worker thread. An existing WAV at App.IvrFilePath is used as is; otherwise the
     * bundled raw resource is written to that path. The list is then filled on the UI thread.
     */
    void loadIvrRawData(){
        // 加载IVR初始文件
        new Thread(()-> {
            File wavFile = new File(App.IvrFilePath);
            if (wavFile.exists()) {
                App.IvrVoice.setWavFile(App.IvrFilePath);
            } else {
                InputStream inputStream = this.getResources().openRawResource(R.raw.voice_10086);
                App.IvrVoice.setWavFile(App.IvrFilePath, inputStream);
            }
            runOnUiThread(() -> IvrDao.getInstance().initData(this, lvVoiceIVR));
        }).start();
    }



    // 重写act返回事件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is used only when it matches PICK_WAV_FILE, returned RESULT_OK and carries
        // data with a URI.
        if (requestCode == PICK_WAV_FILE && resultCode == RESULT_OK
                && null != data) {
            Uri uri = data.getData();
            if (uri != null) {
                String path = uri.getPath();
                if (TextUtils.isEmpty(path)) {
                    Toast.makeText(this, "文件路径不能为空!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The extension check lowercases the path first, so .WAV and .wav are both
                // accepted.
                if (!path.toLowerCase().endsWith(".wav")) {
                    Toast.makeText(this, "仅支持WAV后缀的文件,请重新选择!", Toast.LENGTH_SHORT).show();
                    return;
                }
                //显示选择的文件
                Toast.makeText(this, "已选择文件: " + path, Toast.LENGTH_SHORT).show();
                // 读取声音到IvrVoice
                new Thread(()-> {
                    InputStream wavStream = null;
                    try {
                        wavStream = getContentResolver().openInputStream(uri);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The file can't be read: the voice stays as it was.
                        runOnUiThread(() -> Toast.makeText(this, "文件读取失败,请重新选择!", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    // Falls back to the main voice when no dynamic target was set.
                    if(App.IvrVoiceDynamic == null){
                        App.IvrVoiceDynamic = App.IvrVoice;
                    }
                    // The stream is parsed into memory, and the WAV is written to wav_path only
                    // when parsing produced data. The completion callback runs on this worker
                    // thread.
                    App.IvrVoiceDynamic.readWavDataToCache(wavStream);
                    if(App.IvrVoiceDynamic.wavData != null){
                        PcmToWavUtil.getInstance().pcmToWav(App.IvrVoiceDynamic.wavData, App.IvrVoiceDynamic.wav_path);
                    }
                    if(App.OnIvrImportAtvCallback != null){
                        App.OnIvrImportAtvCallback.callback();
                    }
                }).start();
            }
        }
    }

    /**
     * Runs only when auto-IVR is on and a call is connected, and switches UdpAudioListener to
     * local-only inject. Playback starts only when the greeting holds at least one packet; it then
     * restarts from index 0. Each JniTimer tick sends the next buffer as RTP and skips null
     * buffers.
     */
    void setStartVoiceIVR(){
        if(App.autoIVR && App.isCallConnected){
            // 如果启动了IVR播放，则启动定时器
            UdpAudioListener.getInstance().setOnlyLocalInject(true);
            if(App.IvrVoice.wavData != null && App.IvrVoice.wavData.length >= App.IvrVoice.pack_size) {
                App.IvrVoice.curr_index = 0;
                App.IvrVoice.clearSecond();
                JniTimer.OnEvent20ms = ()-> {
                        byte[] IvrBuffer = App.IvrVoice.getCurrBuffer(onPlayFinished);
                        if(IvrBuffer != null)
                            UdpAudioListener.getInstance().sendRtpData(IvrBuffer, IvrBuffer.length);
                };
                JniTimer.initTimerJava(18);
            }
        }
    }

    /**
     * Always ends local-only inject. The timer is released only when a tick handler is registered,
     * so repeated calls do no harm. SCO is dropped only when the after-IVR option is set and a
     * call is connected.
     */
    void setOnCompletion(){
        UdpAudioListener.getInstance().setOnlyLocalInject(false);
        if(App.autoIVR){
            // 关闭IVR定时器
            if(JniTimer.OnEvent20ms != null) {
                JniTimer.OnEvent20ms = null;
                JniTimer.releaseTimerJava();
                Log.d(TAG, "IVR文件["+App.IvrVoice.wav_name+"] 已播放完毕!");
            }
        }
        if(App.disScoAfterIVR && App.isCallConnected){
            // 如果IVR播放完成直接切换到手机，且当前为通话状态
            AudioDeviceTcp.getInstance().sendDisconnectSCO();
        }
    }

}
