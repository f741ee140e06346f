/*
 * Covers the storage layer without an activity. It tests DbManager's upgrade of a version-1
 * database and its insert, query, update, select, delete and close behaviour on VoiceIVRs. It also
 * tests PcmToWavUtil's WAV writing and its chunk-walking reader together with VoiceBean's file
 * loading, and VoiceBean's packet-by-packet playback buffer. row builds an insert map whose
 * NoSuchColumn key matches no column, so inserts and updates that succeed show such keys are
 * ignored.
 */
package com.daltatro.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.daltatro.audiodevice.dao.PcmToWavUtil;
import com.daltatro.bean.VoiceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static HashMap<String, String> row(String time, String title) {
        HashMap<String, String> map = new HashMap<>();
        map.put("CreateTime", time);
        map.put("Title", title);
        // The path is derived from the time, so "9" gives /ivr/9.wav.
        map.put("WavPath", "/ivr/" + time + ".wav");
        map.put("NoSuchColumn", "x");
        return map;
    }

    @Test
    public void upgradeFromVersion1KeepsRowsThenDbManagerServesTheTable() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds a version-1 file by hand at the path DbManager opens. Its table lacks WavPath and
        // has an extra Old column, and setVersion(1) makes init see an older schema.
        File file = context.getDatabasePath(ContentData.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("create table VoiceIVRs(CreateTime int, Title nvarchar(500), Old text)");
        v1.execSQL("insert into VoiceIVRs(CreateTime, Title, Old) values(?, ?, ?)", new Object[]{5, "旧", "x"});
        v1.setVersion(1);
        v1.close();

        DbManager db = DbManager.getInstance();
        db.init(context);
        // The old row survives the upgrade, and the added WavPath reads back as an empty string,
        // not null.
        assertEquals("旧", db.query_top("VoiceIVRs", "CreateTime=5").get("Title"));
        assertEquals("", db.query_top("VoiceIVRs", "CreateTime=5").get("WavPath"));

        db.insert("VoiceIVRs", row("9", "b"));
        db.insert("VoiceIVRs", row("7", "a"));
        // One upgraded row plus two inserts gives 3.
        assertEquals(3, db.count("VoiceIVRs", null));
        // The where text is passed through as is, so an order by clause can follow it. Row 7 sorts
        // before 9, and the old row at 5 is excluded.
        List<HashMap<String, String>> sorted = db.query("VoiceIVRs", "CreateTime>=7 order by CreateTime");
        assertEquals("a", sorted.get(0).get("Title"));
        assertEquals("/ivr/9.wav", sorted.get(1).get("WavPath"));
        // No match gives an empty map, not null.
        assertTrue(db.query_top("VoiceIVRs", "CreateTime=1").isEmpty());

        HashMap<String, String> change = new HashMap<>();
        change.put("Title", "c");
        db.update("VoiceIVRs", "CreateTime=9", change);
        // With an empty where, every row, including the one just retitled c, keeps its values.
        db.update("VoiceIVRs", "", row("0", "all")); // no where: nothing is updated
        // select maps each row's first named column to its second, here CreateTime to Title.
        assertEquals("c", db.select("VoiceIVRs", "CreateTime", "Title").get("9"));
        assertEquals("a", db.select("VoiceIVRs", "CreateTime", "Title").get("7"));

        // An empty where makes delete return false and remove nothing. A real match returns true,
        // leaving 3 - 1 = 2.
        assertFalse(db.delete("VoiceIVRs", ""));
        assertTrue(db.delete("VoiceIVRs", "CreateTime=9"));
        assertEquals(2, db.count("VoiceIVRs", null));
        db.close();
        // After close, count returns 0 instead of failing.
        assertEquals(0, db.count("VoiceIVRs", null));
    }

    @Test
    public void wavIsFoundThroughItsChunksAndNonWavGivesNull() throws Exception {
        // Setting pcm[i] to (byte) i gives a repeating 0..255 pattern, so any offset error in
        // reading shows up.
        byte[] pcm = new byte[1000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        File file = File.createTempFile("voice", ".wav");
        PcmToWavUtil.getInstance().pcmToWav(pcm, file.getPath());
        byte[] wav = Files.readAllBytes(file.toPath());
        // A 44-byte header plus 1000 data bytes; bytes 24 and 25 are the low half of the
        // little-endian sample-rate field of a canonical WAV header.
        assertEquals(44 + 1000, wav.length);
        assertEquals(8000, (wav[24] & 0xff) | (wav[25] & 0xff) << 8);
        assertArrayEquals(pcm, PcmToWavUtil.getInstance().wavToPcm(wav));

        // a LIST chunk (odd size, padded) before data is skipped
        ByteArrayOutputStream withList = new ByteArrayOutputStream();
        // The first 36 bytes are the RIFF header and fmt chunk. The inserted LIST chunk declares
        // size 3 plus one pad byte, so the reader must skip 8 + 3 + 1 = 12 bytes to find data.
        withList.write(wav, 0, 36);
        withList.write(new byte[]{'L', 'I', 'S', 'T', 3, 0, 0, 0, 1, 2, 3, 0});
        withList.write(wav, 36, wav.length - 36);
        assertArrayEquals(pcm, PcmToWavUtil.getInstance().wavToPcm(withList.toByteArray()));

        // Raw PCM with no header gives null.
        assertNull(PcmToWavUtil.getInstance().wavToPcm(pcm));
        VoiceBean bean = new VoiceBean();
        // setWavFile loads the PCM from the file. A later non-WAV stream replaces it with null.
        bean.setWavFile(file.getPath());
        assertArrayEquals(pcm, bean.wavData);
        bean.readWavDataToCache(new java.io.ByteArrayInputStream(pcm));
        assertNull(bean.wavData);
    }

    @Test
    public void voiceBeanSendsEveryPacketThenCompletes() {
        VoiceBean bean = new VoiceBean();
        AtomicInteger done = new AtomicInteger();
        // no data: the same buffer each tick, never complete
        assertSame(bean.getCurrBuffer(done::incrementAndGet), bean.getCurrBuffer(done::incrementAndGet));
        assertEquals(0, done.get());

        bean.wavData = new byte[1000]; // 3 full packets and one of 40 bytes
        // Packet k starts at byte 320·(k-1), whose value is k: bytes 0, 320, 640 and 960 give 1 to
        // 4, and the last packet holds 1000 - 960 = 40 bytes.
        for (int i = 0; i < bean.wavData.length; i++) bean.wavData[i] = (byte) (i / 320 + 1);
        for (int packet = 1; packet <= 4; packet++) {
            assertEquals(packet, bean.getCurrBuffer(done::incrementAndGet)[0]);
            assertEquals(0, done.get());
        }
        // The fifth call finds nothing left, returns null and fires the callback once. curr_index
        // ends at 4, and getMaxSecond gives 0 for 1000 bytes.
        assertNull(bean.getCurrBuffer(done::incrementAndGet));
        assertEquals(1, done.get());
        assertEquals(4, bean.curr_index);
        assertEquals(0, bean.getMaxSecond());
    }
}
