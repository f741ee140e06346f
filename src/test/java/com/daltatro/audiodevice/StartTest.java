/*
 * Checks MainActivity's startup: the labels before any permission is granted, the order of the two
 * permission prompts and what granting audio starts, and that each generated binding class
 * inflates its layout. It also checks that the horn button turns on the speaker and that two back
 * presses exit. The first test answers the prompts by hand so it can check each request code; the
 * others use launch from the base class.
 */
package com.daltatro.audiodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.dalvezo.rtclib.audio.AudioProcessor;
import com.daltatro.audiodevice.databinding.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends SeatTestBase {

    @Test
    public void startShowsLabelsAsksPermissionsAndStartsListening() {
        // Built directly instead of through launch so the labels can be read before any prompt is
        // answered; storing controller lets stopAll tear it down.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals("手机ID：" + App.deviceGuid, text(R.id.lbGuid));
        assertEquals("本机IP：" + App.ipAddr, text(R.id.lbLocalIP));
        assertEquals("声音源：", text(R.id.lbAudioGuid));
        assertEquals("状态：未绑定声音源", text(R.id.lbCallState));
        assertEquals("当前版本：1.0", text(R.id.lbVerCode));

        // storage is asked first, then audio; granting audio starts the discovery listener
        ShadowActivity shadow = shadowOf(activity);
        // Only the latest request can be read. Answering storage is what brings up the audio
        // request, which then replaces it as the latest, so each request is read before it is
        // answered.
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        assertEquals(activity.WRITE_EXTERNAL_STORAGE_REQ, storage.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(storage.requestedPermissions);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.PermissionsRequest audio = shadow.getLastRequestedPermission();
        assertEquals(activity.RECORD_AUDIO_REQ, audio.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, audio.requestedPermissions[0]);
        activity.onRequestPermissionsResult(audio.requestCode, audio.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Checked straight after the callback with no looper idle, so the flag must be set
        // synchronously inside onRequestPermissionsResult.
        assertTrue(App.isGrantedAudioPermission);
        waitFor("listener", () -> App.isMainAtvInit);
        // the scan at start reaches the device
        waitFor("REQUEST_AUDIO", () -> !device.discovery.isEmpty());

        // the bundled greeting is loaded and the segment list is filled from the database
        waitFor("greeting", () -> App.IvrVoice.wavData != null
                && ((ListView) activity.findViewById(R.id.lvVoiceIVR)).getAdapter() != null);
        // The exact byte length pins the bundled greeting asset, and its path must be
        // App.IvrFilePath.
        assertEquals(24000, App.IvrVoice.wavData.length);
        assertEquals(App.IvrFilePath, App.IvrVoice.wav_path);
    }

    @Test
    public void everyLayoutBindsThroughItsBindingClass() {
        launch();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Uses the activity's inflater and checks one child view per binding class as a sample
        // that the layout resolved.
        assertNotNull(DialogDtmfBinding.inflate(inflater).btnDtmfy);
        assertNotNull(DialogInputsinglelineBinding.inflate(inflater).inputtext);
        assertNotNull(DialogSingleSelectBinding.inflate(inflater).lvSingles);
        assertNotNull(DialogTipsBinding.inflate(inflater).tips);
        assertNotNull(DialogVoicePlayBinding.inflate(inflater).seekbar);
        assertNotNull(DialogVoiceRecordBinding.inflate(inflater).btnOpen);
        assertNotNull(ItemKeyValueBinding.inflate(inflater).txtVal);
        assertNotNull(LayoutMainPopupwindowBinding.inflate(inflater).menuSetting);
        assertNotNull(VoiceIvrItemBinding.inflate(inflater).wavName);
    }

    @Test
    public void hornTurnsOnTheSpeakerAndBackTwiceExits() {
        launch();
        // One click must leave all three effects: speakerphone on, communication mode, and the
        // static echo flag set.
        activity.findViewById(R.id.btnHorn).performClick();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(AudioProcessor.echoEnabled);

        // The first press only leaves the activity running; the second, with no time between them
        // here, finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
