/*
 * Sets up shared state for the Robolectric tests of MainActivity. Before each test it resets App's
 * static discovery and connection flags and points broadcasts at loopback. It also replaces the
 * microphone with a paced generator and opens a SoundSourceDevice on App.audioBroadcastPort. After
 * each test it tears down the activity, the AudioDeviceTcp singleton and the device, in that
 * order. launch answers the two permission prompts and waits for the greeting and list, and
 * launchBound saves the device's sn first and then also waits for pairing. waitFor is the polling
 * loop every other helper and subclass relies on.
 */
package com.daltatro.audiodevice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.daltatro.localAudio.AudioDeviceTcp;
import com.daltatro.stub.SoundSourceDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

/**
 * Test helper: the stand-in sound-source device on 127.0.0.1, a paced microphone (one 20 ms frame
 * of tone a read), the user's permission grants, and MainActivity launched in Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SeatTestBase {
    /**
     * A new device is opened in each startDevice and closed in stopAll; subclasses read its
     * recorded commands, discovery requests and frame count.
     */
    protected SoundSourceDevice device;
    /**
     * Set only by launch or by a subclass, so stopAll checks it for null because some tests never
     * build the activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startDevice() throws Exception {
        // App keeps these as statics that outlive a test, so each is reset here; otherwise one
        // test's discovered devices or connection flags would leak into the next.
        App.audioBroadcastAddr = "127.0.0.1";
        App.audio_Devices.clear();
        App.isBroadcastSuccess = false;
        App.isCallConnected = false;
        App.isTcpConnected = false;
        // Robolectric's AudioRecord reads come from here. Each read sleeps 20 ms, so reads arrive
        // at about real-time pace. It then writes only the second byte of each two-byte sample:
        // i=0 gives -20, i=2 gives -18, up to i=38 giving 18, and it repeats every 40 bytes. An
        // odd trailing byte is left untouched, and the full size is always reported.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 bytes instead of propagating.
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2) buf[offset + i + 1] = (byte) ((i % 40) - 20);
                return size;
            }
        });
        // Opened after the static reset, on the same port App uses for discovery, so the app's
        // scans reach it.
        device = new SoundSourceDevice("SRC-1", App.audioBroadcastPort);
    }

    @After
    public void stopAll() throws Exception {
        // The activity is torn down only if a test built one, but the TCP singleton is stopped
        // every time because pairing may have opened it.
        if (controller != null) controller.pause().stop().destroy();
        AudioDeviceTcp.getInstance().stop();
        device.close();
    }

    /** starts the main screen and grants storage, then audio, as a user would at the prompts */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainActivity asks twice, storage first and then audio. Each round answers whichever
        // request is latest, grants it in the shadow application and reports two grants, however
        // many permissions the request named.
        for (int answered = 0; answered < 2; answered++) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        // Polls until the greeting audio is loaded, App.isMainAtvInit is set and the segment list
        // has an adapter.
        waitFor("greeting and list", () -> App.IvrVoice.wavData != null && App.isMainAtvInit
                && ((ListView) activity.findViewById(R.id.lvVoiceIVR)).getAdapter() != null);
        return activity;
    }

    /** launches with the device's sn saved as the bound sound source and waits for 已配对 */
    protected MainActivity launchBound() {
        // Saved before launch so the app already knows the bound sn when it starts its discovery.
        App.setAudioGuid(device.sn);
        launch();
        // Both must hold: the label must begin with the literal prefix followed by the device's
        // sn, and the TCP flag must be set.
        waitFor("paired", () -> stateText().startsWith("状态：已配对-" + device.sn) && App.isTcpConnected);
        return activity;
    }

    protected String stateText() {
        return ((TextView) activity.findViewById(R.id.lbCallState)).getText().toString();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** runs the main looper until the condition holds (10 s at most) */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock, 10000 ms from now. Each pass idles the main looper first so
        // posted UI work runs before the check, then sleeps 20 ms so background threads can
        // progress. A condition already true returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition gets one last check on the pass that crosses the deadline; fail then
            // throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is wrapped rather than swallowed, so the test errors out instead
                // of looping on.
                throw new RuntimeException(e);
            }
        }
    }

    /** the last command the device received with this Cmd, waiting for it */
    protected com.google.gson.JsonObject command(String cmd) {
        // The second lookup can return a newer command than the one that ended the wait, if one
        // arrived in between.
        waitFor(cmd, () -> lastCommand(cmd) != null);
        return lastCommand(cmd);
    }

    protected com.google.gson.JsonObject lastCommand(String cmd) {
        // Scans from the end while holding the list's lock, so the newest match wins. It returns
        // null when nothing matches, and any entry without a Cmd field makes getAsString fail.
        synchronized (device.commands) {
            for (int i = device.commands.size() - 1; i >= 0; i--) {
                if (cmd.equals(device.commands.get(i).get("Cmd").getAsString())) return device.commands.get(i);
            }
        }
        return null;
    }
}
