/*
 * Covers the greeting voice in App: importing a WAV picked from storage, recording one through
 * VoiceRecorderDialog, previewing it with VoicePlayerDialog, and opening both dialogs without a
 * voice. Saved files are checked by stripping their header with PcmToWavUtil.wavToPcm and
 * comparing the PCM with App.IvrVoice.wavData, so the header and the sample bytes are verified
 * together.
 */
package com.daltatro.audiodevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltatro.audiodevice.dao.PcmToWavUtil;
import com.daltatro.audiodevice.dialog.VoicePlayerDialog;
import com.daltatro.audiodevice.dialog.VoiceRecorderDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class GreetingTest extends SeatTestBase {

    static byte[] pcm(int frames) {
        // Builds frames × 320 bytes; for example, 60 frames give 19200 bytes. The i × 7 pattern,
        // cut to a byte, is not silent, so a shifted or truncated copy fails the array comparison.
        byte[] pcm = new byte[frames * 320];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        return pcm;
    }

    /** a WAV file picked through the import button, as the picker would hand it back */
    static void pick(Activity activity, View importButton, File file) {
        importButton.performClick();
        // The import click must start the picker for a result; the test then replays a result
        // holding a file Uri, as the picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/wav", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static byte[] savedPcm(String path) throws Exception {
        // Returns null when the file is not RIFF/WAVE, which makes the comparisons that use it
        // fail.
        return PcmToWavUtil.getInstance().wavToPcm(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void importedGreetingIsSavedToTheGreetingFile() throws Exception {
        launch();
        File dir = Files.createTempDirectory("pick").toFile();
        // The .mp3 name is refused with a toast; the file itself is never created.
        pick(activity, activity.findViewById(R.id.btnIvrImport), new File(dir, "hello.mp3"));
        assertEquals("仅支持WAV后缀的文件,请重新选择!", ShadowToast.getTextOfLatestToast());

        byte[] pcm = pcm(60);
        File wav = new File(dir, "hello.wav");
        PcmToWavUtil.getInstance().pcmToWav(pcm, wav.getPath());
        pick(activity, activity.findViewById(R.id.btnIvrImport), wav);
        waitFor("imported", () -> new File(App.IvrFilePath).exists());
        // wavData holds the PCM without the header, so it equals the generated bytes.
        assertArrayEquals(pcm, App.IvrVoice.wavData);
        // Exceptions count as false, since the file may still be incomplete when it is first read.
        waitFor("saved", () -> {
            try {
                return java.util.Arrays.equals(pcm, savedPcm(App.IvrFilePath));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void recordedGreetingIsSavedAsWavAndOpenedThroughTheFileProvider() throws Exception {
        launch();
        activity.findViewById(R.id.btnIvrRecord).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView record = dialog.findViewById(R.id.btnRecord);
        record.performClick();
        assertEquals("停止录音", record.getText().toString());
        // Recording runs until the time label reaches one second, and the same button then stops
        // it.
        waitFor("one second", () -> "00:00:01".equals(((TextView) dialog.findViewById(R.id.lbTimeSpan)).getText().toString()));
        record.performClick();
        assertEquals("开始录音", record.getText().toString());

        byte[] saved = savedPcm(App.IvrFilePath);
        assertNotNull(saved);
        assertArrayEquals(App.IvrVoice.wavData, saved);
        // One second is 50 frames of 320 bytes, 16000 bytes in all, so a full second must have
        // been kept.
        assertTrue(saved.length >= 50 * 320);
        // After stopping, the playback label is back at position 0 of 1 second.
        assertEquals("0/1秒", ((TextView) dialog.findViewById(R.id.lbVal)).getText().toString());

        waitFor("open shown", () -> dialog.findViewById(R.id.btnOpen).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.btnOpen).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open intent goes through the FileProvider, which maps the ivr folder under the app
        // files to the ivr/ path.
        assertEquals("content://com.daltatro.audiodevice.fileprovider/ivr/voice_10086.wav", open.getData().toString());
    }

    @Test
    public void previewPlaysToTheEndAndResets() {
        launch();
        activity.findViewById(R.id.btnIvrPlay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The total label shows a greeting one second long.
        assertEquals("1秒", ((TextView) dialog.findViewById(R.id.lbTotalVal)).getText().toString());
        SeekBar seekbar = dialog.findViewById(R.id.seekbar);
        waitFor("one second played", () -> seekbar.getProgress() == 1);
        // Reaching the end resets both the seek bar and the voice's play index to 0.
        waitFor("finished", () -> seekbar.getProgress() == 0 && App.IvrVoice.curr_index == 0);
        dialog.dismiss();
    }

    @Test
    public void recordAndPreviewDialogsWithoutAVoiceOpenAndClose() {
        // A plain Activity host with a null voice checks that the dialogs need neither
        // MainActivity nor a voice.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceRecorderDialog recorder = new VoiceRecorderDialog(host, "录音", null);
        recorder.showDialog();
        // Without a voice there is no file to open, so btnOpen stays hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnOpen).getVisibility());
        recorder.dismissDialog();
        VoicePlayerDialog player = new VoicePlayerDialog(host, "试听", null);
        player.showDialog();
        player.dismissDialog();
        // Idling the main looper runs the pending dismiss before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
