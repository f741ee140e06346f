/*
 * Exercises the voice-segment list on the main screen. One test adds, sorts, reloads from the
 * database, copies, selects and deletes segments. The other records a segment, imports a WAV into
 * it, plays it and injects it into a live call with the device. addSegment goes through the add
 * dialog, and row builds a fresh row view from the list's adapter. Both App.voiceIvrs and the
 * VoiceIVRs table are checked, since the two must agree.
 */
package com.daltatro.audiodevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvezo.dialerdemo.JniTimer;
import com.daltatro.audiodevice.dao.PcmToWavUtil;
import com.daltatro.audiodevice.ivr.IvrDao;
import com.daltatro.audiodevice.ivr.IvrDbManager;
import com.daltatro.audiodevice.ivr.bean.VoiceIvrBean;
import com.daltatro.db.DbManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class VoiceIvrTest extends SeatTestBase {

    private Dialog addSegment(String title) {
        // Opens the name dialog, types the title and confirms. The dialog is returned so a caller
        // can see whether it stayed open, which happens when the name is empty.
        activity.findViewById(R.id.btnVoiceIVR).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputtext)).setText(title);
        dialog.findViewById(R.id.ok).performClick();
        // An always-true condition just idles the main looper once, so posted list updates run.
        waitFor("list", () -> true);
        return dialog;
    }

    /**
     * A null convertView makes the adapter inflate a new row on each call, so a view fetched
     * earlier does not show later clicks; callers fetch again after every action.
     */
    private View row(int position) {
        ListView list = activity.findViewById(R.id.lvVoiceIVR);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void segmentsAreAddedSortedKeptAndDeleted() throws Exception {
        launch();
        // a call event that reloads the list before a newly given list's adapter is made
        Field adapter = IvrDao.class.getDeclaredField("ladapter");
        adapter.setAccessible(true);
        adapter.set(IvrDao.getInstance(), null);
        ListView list = activity.findViewById(R.id.lvVoiceIVR);
        Object first = list.getAdapter();
        IvrDao.getInstance().initData(activity, list);
        IvrDao.getInstance().reloadList();
        // The adapter is compared by identity with the one set at launch, so the reload must
        // install a new adapter rather than keep the old one.
        waitFor("adapter", () -> list.getAdapter() != first);

        ((CheckBox) activity.findViewById(R.id.chkVoiceIVR)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlVoiceIVR).getVisibility());
        assertTrue(App.voiceIVR);

        // An empty title keeps the dialog open and shows a toast instead of adding a row.
        assertTrue(addSegment("").isShowing());
        assertEquals("需要输入语音片段名称来唯一识别语音片段", ShadowToast.getTextOfLatestToast());
        addSegment("问候");
        // The short pause gives the two segments different CreateTime values. The CreateTime order
        // and the delete by CreateTime below both depend on this.
        Thread.sleep(5);
        addSegment("再见");
        // The segment added second sits at index 1, and row 0 shows the first one.
        assertEquals("再见", App.voiceIvrs.get(1).Title);
        assertEquals("问候", ((TextView) row(0).findViewById(R.id.txtTitle)).getText().toString());

        // opened again, the database gives them back in CreateTime order
        IvrDbManager.getInstance().init(activity);
        IvrDbManager.getInstance().getVoiceIVRs();
        assertEquals(2, App.voiceIvrs.size());
        assertEquals("问候", App.voiceIvrs.get(0).Title);
        assertEquals(2, App.voiceIvrs.get(1).Index);

        // a copy gets its own file name and leaves the source's as it was
        VoiceIvrBean source = App.voiceIvrs.get(0);
        String sourcePath = source.voice.wav_path;
        // Copy must give the copy a new wav path and leave the source's path unchanged, so the two
        // do not share a file.
        VoiceIvrBean copy = new VoiceIvrBean();
        copy.Copy(source);
        assertEquals(sourcePath, source.voice.wav_path);
        assertEquals("问候", copy.Title);
        assertTrue(!sourcePath.equals(copy.voice.wav_path));

        // a tap selects a row and shows its buttons; delete asks first
        row(0).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.childs).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.childs).getVisibility());
        // CreateTime is read before deleting, because the bean leaves App.voiceIvrs; the counts
        // then show the row left the table too while the other stayed.
        long gone = App.voiceIvrs.get(0).CreateTime;
        row(0).findViewById(R.id.btnDelete).performClick();
        // Delete opens a confirmation, and the latest dialog's ok button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(1, App.voiceIvrs.size());
        assertEquals(0, DbManager.getInstance().count("VoiceIVRs", "CreateTime=" + gone));
        assertEquals(1, DbManager.getInstance().count("VoiceIVRs", null));
    }

    @Test
    public void segmentIsRecordedImportedPlayedAndInjectedIntoACall() throws Exception {
        // Uses launchBound because injection needs a call with the paired device.
        launchBound();
        addSegment("问候");
        VoiceIvrBean bean = App.voiceIvrs.get(0);

        row(0).findViewById(R.id.btnIvrRecord).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        // Records from the paced microphone until the timer label reads one second. The file is
        // waited for after the dialog is dismissed, and its path must match the row's WavPath.
        recorder.findViewById(R.id.btnRecord).performClick();
        waitFor("recorded", () -> "00:00:01".equals(((TextView) recorder.findViewById(R.id.lbTimeSpan)).getText().toString()));
        recorder.dismiss();
        waitFor("saved", () -> new File(bean.voice.wav_path).exists());
        assertEquals(bean.voice.wav_path, DbManager.getInstance().query_top("VoiceIVRs", "CreateTime=" + bean.CreateTime).get("WavPath"));

        // The argument 30 matches the count of at least 30 frames checked after injection.
        byte[] pcm = GreetingTest.pcm(30);
        File wav = new File(Files.createTempDirectory("pick").toFile(), "seg.wav");
        PcmToWavUtil.getInstance().pcmToWav(pcm, wav.getPath());
        // The import must reach both the bean's wavData and the saved file; each gets its own
        // wait.
        GreetingTest.pick(activity, row(0).findViewById(R.id.btnIvrImport), wav);
        waitFor("imported", () -> java.util.Arrays.equals(pcm, bean.voice.wavData));
        waitFor("written", () -> {
            try {
                // While polling, the file may be missing or half written, so a read failure counts
                // as not yet.
                return java.util.Arrays.equals(pcm, GreetingTest.savedPcm(bean.voice.wav_path));
            } catch (Exception e) {
                return false;
            }
        });

        // The player dialog's label is the literal prefix followed by the segment's wav name.
        row(0).findViewById(R.id.btnIvrPlay).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals("录音文件：" + bean.voice.wav_name, ((TextView) player.findViewById(R.id.lbFile)).getText().toString());
        player.dismiss();

        // inject works only in a call
        row(0).findViewById(R.id.btnInject).performClick();
        assertNull(JniTimer.OnEvent20ms);
        // The device rings, the PTT button shows the literal answer label, and clicking it
        // answers.
        device.ring("10000");
        waitFor("ringing", () -> "接听".equals(text(R.id.btnPTT)));
        activity.findViewById(R.id.btnPTT).performClick();
        waitFor("connected", () -> App.isCallConnected);
        // Frames are counted from just before injection. The timer callback is cleared when the
        // segment ends, and by then at least 30 more frames must have reached the device.
        int before = device.framesReceived.get();
        row(0).findViewById(R.id.btnInject).performClick();
        assertTrue(JniTimer.OnEvent20ms != null);
        waitFor("injected", () -> JniTimer.OnEvent20ms == null);
        assertTrue(device.framesReceived.get() >= before + 30);
        // afterwards the microphone reaches the device again
        int after = device.framesReceived.get();
        waitFor("mic", () -> device.framesReceived.get() > after + 10);
        // Injection must read the segment without changing its wavData.
        assertArrayEquals(pcm, bean.voice.wavData);
    }
}
