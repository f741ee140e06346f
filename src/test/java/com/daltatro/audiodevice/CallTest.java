/*
 * Drives the seat screen through whole call flows against a simulated sound source: outgoing,
 * incoming, auto-accepted and rejected calls, in-call events and DTMF, the auto-IVR greeting, and
 * a screen rebuilt while the process stays. Each test starts with launchBound, so the link is
 * already paired. The device object rings, answers, rejects and sends raw event JSON. command
 * checks that a named command reached the device and returns its fields. waitFor lets the link and
 * audio threads catch up before each check.
 */
package com.daltatro.audiodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvezo.rtclib.audio.AudioProcessor;
import com.dalvezo.rtclib.codecs.AudioEcho;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CallTest extends SeatTestBase {

    /**
     * Answering must go through btnPTT showing 接听, and the click must reach the device as
     * AcceptCall before the state turns to 通话中.
     */
    private void connectIncoming(String number) {
        device.ring(number);
        waitFor("ringing", () -> "接听".equals(text(R.id.btnPTT)));
        assertTrue(activity.findViewById(R.id.btnPTT).isEnabled());
        activity.findViewById(R.id.btnPTT).performClick();
        command("AcceptCall");
        waitFor("connected", () -> App.isCallConnected && stateText().startsWith("通话中..."));
    }

    private void dial(String number) {
        // The dial dialog opens pre-filled with 10086, which is replaced by the wanted number
        // before OK is pressed.
        activity.findViewById(R.id.btnSetting).performClick();
        activity.popMenuView.findViewById(R.id.menuTell).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputtext);
        assertEquals("10086", input.getText().toString());
        input.setText(number);
        ((TextView) dialog.findViewById(R.id.ok)).performClick();
        assertEquals(number, command("CallPhone").get("number").getAsString());
    }

    @Test
    public void outgoingCallRingsConnectsAndCarriesAudio() {
        launchBound();
        // Set before dialing; the final echo-queue check needs it on for the whole call.
        AudioProcessor.echoEnabled = true;
        dial("10086");

        // OnCallDialing (2) then OnCallProgress (3)
        waitFor("ringing", () -> stateText().startsWith("正在振铃..."));
        assertEquals("呼叫对象：10086", text(R.id.lbCurrDest));
        // While an outgoing call rings, answering is not offered and the flash icon is shown.
        assertFalse(activity.findViewById(R.id.btnPTT).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFalsh).getVisibility());

        device.answer();
        waitFor("connected", () -> App.isCallConnected && stateText().startsWith("通话中..."));
        // the seat's microphone reaches the device, and the device's frames reach the echo queue
        int sent = device.framesReceived.get();
        waitFor("mic frames", () -> device.framesReceived.get() > sent + 5);
        // Recording is stopped and the queue emptied first, so a non-empty queue afterwards shows
        // frames that arrived after this point.
        AudioProcessor.getInstance().stopRecord();
        AudioEcho.peekInstance().clearQueue();
        waitFor("played frames queued", () -> !AudioEcho.peekInstance().isQueueEmpty());
    }

    @Test
    public void incomingCallAnsweredAfterAnOutgoingOneThenHungUp() {
        launchBound();
        // an outgoing call that is cancelled disables 接听 on the way
        dial("10010");
        waitFor("ringing", () -> stateText().startsWith("正在振铃..."));
        assertFalse(activity.findViewById(R.id.btnPTT).isEnabled());
        // Hanging up while the call rings sends TerminateCall and ends as a cancelled call, which
        // must not leave the next incoming call unanswerable.
        activity.findViewById(R.id.imgCallOff).performClick();
        command("TerminateCall");
        waitFor("cancelled", () -> stateText().startsWith("呼叫未被接通"));

        connectIncoming("13800138000");
        assertEquals("呼叫对象：13800138000", text(R.id.lbCurrDest));
        // Once the call is answered, btnPTT loses its 接听 label.
        assertEquals("", text(R.id.btnPTT));

        activity.findViewById(R.id.imgCallOff).performClick();
        waitFor("hung up", () -> stateText().startsWith("通话已结束"));
        // After the hangup, the call flag, the destination label and the flash icon are all reset.
        assertFalse(App.isCallConnected);
        assertEquals("呼叫对象：", text(R.id.lbCurrDest));
        assertEquals(View.GONE, activity.findViewById(R.id.imgFalsh).getVisibility());
    }

    @Test
    public void autoAcceptAnswersByItselfAndRejectEndsCallMode() {
        launchBound();
        ((CheckBox) activity.findViewById(R.id.chkAutoAccept)).setChecked(true);
        // Ticking the box updates App at once, so the next ring is answered without a click.
        assertTrue(App.autoAcceptCall);
        device.ring("10000");
        waitFor("answered", () -> App.isCallConnected);
        device.reject();
        // Both the state text and the cleared call flag are needed to pass.
        waitFor("rejected", () -> stateText().startsWith("呼叫未被接通") && !App.isCallConnected);
    }

    @Test
    public void inCallEventsAndDtmfDialog() {
        launchBound();
        connectIncoming("95555");
        // Events are sent as raw JSON, each with its Cmd name and fields.
        device.event("{\"Cmd\":\"OnCallMuted\",\"isMuted\":1}");
        waitFor("muted", () -> stateText().startsWith("通话已静音"));
        device.event("{\"Cmd\":\"OnAudioConn\",\"isConn\":0}");
        waitFor("sco off", () -> stateText().startsWith("通话声音已切换手机播放!"));
        // With the call audio moved to the phone, the flash icon is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.imgFalsh).getVisibility());
        device.pressDtmf("5");
        device.pressDtmf("#");
        // Keys pressed by the far party accumulate in lbDtmfChar: 5 and then # shows "5#".
        waitFor("dtmf shown", () -> "5#".equals(text(R.id.lbDtmfChar)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlDtmfChar).getVisibility());

        activity.findViewById(R.id.btnSetting).performClick();
        activity.popMenuView.findViewById(R.id.menuDTMF).performClick();
        // Only the # key is pressed in the DTMF dialog, so SendDtmf carries just "#".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDtmfy).performClick();
        assertEquals("#", command("SendDtmf").get("dtmf").getAsString());

        // unticking 'after IVR' while audio is on the phone moves it back over SCO
        ((CheckBox) activity.findViewById(R.id.chkAfterIVR)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkAfterIVR)).setChecked(false);
        // ConnectSCO must reach the device before the state reports audio on the seat.
        command("ConnectSCO");
        waitFor("sco on", () -> stateText().startsWith("通话声音转座席播放"));
    }

    @Test
    public void autoIvrGreetingHoldsTheMicThenDisconnectsSco() {
        launchBound();
        ((CheckBox) activity.findViewById(R.id.chkAutoIVR)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkAfterIVR)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlIVR).getVisibility());
        connectIncoming("12345");
        // 24000 bytes of greeting = 75 frames on timer ticks; the mic stays back until it ends
        command("DisconnectSCO");
        int frames = device.framesReceived.get();
        assertTrue("frames " + frames, frames >= 75 && frames < 95);
        // More than ten further frames show that the microphone resumes after the greeting.
        waitFor("mic again", () -> device.framesReceived.get() > frames + 10);
    }

    @Test
    public void reopenedScreenBindsAgainAndItsCallsSendTheMic() {
        launchBound();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The old controller is driven through pause, stop and destroy, so the new activity starts
        // like a fresh launch inside the same process.
        controller.pause().stop().destroy();
        // the process and App stay; the launcher opens a new screen with the permissions granted
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The new screen must not ask for permissions again.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Pairing must come back without any manual step, and a call on the new screen must still
        // send microphone frames.
        waitFor("paired again", () -> stateText().startsWith("状态：已配对-" + device.sn));
        connectIncoming("10086");
        int sent = device.framesReceived.get();
        waitFor("mic frames", () -> device.framesReceived.get() > sent + 5);
    }
}
