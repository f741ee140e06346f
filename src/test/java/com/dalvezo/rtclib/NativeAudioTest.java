/*
 * Runs rtclib's AudioProcessor and AudioEcho under Robolectric to check three things: echo
 * cancelling, gain control on played frames, and MP3 call recording. It also checks that a
 * microphone which fails to open is stopped without error. Each test sets static AudioProcessor
 * flags, creates the AudioEcho instance and feeds it synthetic 16-bit noise frames. Any
 * measurement is an RMS comparison over the last frames only. The @After method undoes the static
 * state so that tests can run in any order.
 */
package com.dalvezo.rtclib;

import static com.daltatro.audiodevice.SeatTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.dalvezo.rtclib.audio.AudioProcessor;
import com.dalvezo.rtclib.codecs.AudioEcho;
import com.dalvezo.rtclib.codecs.LameUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

/** The rtclib calls on the native library: echo cancelling, AGC and MP3 call recording. */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
    /**
     * The fixed seed makes every run produce the same noise, so the thresholds below pass or fail
     * the same way each time.
     */
    private final Random random = new Random(7);

    @After
    public void release() {
        AudioEcho.release();
        // These flags are static and outlive a test instance, so leaving one set would change the
        // next test's pipeline.
        AudioProcessor.echoEnabled = AudioProcessor.mp3Enabled = false;
        AudioProcessor.agcPlayRatio = AudioProcessor.agcSendRatio = 0;
    }

    /**
     * A frame is 160 little-endian signed 16-bit samples; for example a sample of 4500 (0x1194)
     * becomes the bytes 0x94, 0x11.
     */
    private byte[] noise(int amplitude) {
        byte[] frame = new byte[320];
        for (int i = 0; i < frame.length; i += 2) {
            int v = (int) (random.nextGaussian() * amplitude);
            frame[i] = (byte) v;
            frame[i + 1] = (byte) (v >> 8);
        }
        return frame;
    }

    private static double rms(byte[] frame) {
        double sum = 0;
        for (int i = 0; i < frame.length; i += 2) {
            // Masking the low byte stops sign extension, while the high byte keeps its sign
            // through the shift, so 0x94, 0x11 reads back as 4500.
            double v = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
            sum += v * v;
        }
        // The sum is divided by the sample count (160), not the byte count.
        return Math.sqrt(sum / (frame.length / 2));
    }

    @Test
    public void echoCancellingLowersTheEchoedReference() {
        AudioProcessor.echoEnabled = true;
        AudioEcho echo = AudioEcho.getInstance();
        double before = 0, after = 0;
        for (int n = 0; n < 400; n++) {
            byte[] reference = noise(3000);
            byte[] mic = reference.clone(); // the speaker's sound picked up again by the mic
            echo.process(reference, mic);
            // Only the last 50 of 400 frames are measured, after the canceller has had time to
            // adapt; the result is read from mic, which process changes in place.
            if (n >= 350) {
                before += rms(reference);
                after += rms(mic);
            }
        }
        assertTrue("echo " + after + " of " + before, after < before / 4);
    }

    @Test
    public void agcRaisesAQuietFrame() {
        AudioProcessor.agcPlayRatio = 3;
        AudioEcho.getInstance();
        double in = 0, out = 0;
        for (int n = 0; n < 300; n++) {
            byte[] frame = noise(100);
            // The level is taken before playFrame because playFrame rewrites the same array.
            double level = rms(frame);
            AudioProcessor.getInstance().playFrame(frame, frame.length);
            if (n >= 250) {
                in += level;
                out += rms(frame);
            }
        }
        assertTrue("agc " + out + " from " + in, out > in * 2);
    }

    /** a device whose microphone can't be opened */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // Returning -1 as the minimum buffer size makes the AudioRecord setup fail; the test
            // passes if start and stop throw nothing.
            return -1;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void aMicrophoneThatFailsToOpenIsStoppedQuietly() {
        AudioProcessor.getInstance().startRecord(false);
        AudioProcessor.getInstance().stopRecord();
    }

    @Test
    public void mp3RecordingWritesMp3Frames() throws Exception {
        File dir = Files.createTempDirectory("mp3").toFile();
        Field recordingDir = LameUtil.class.getDeclaredField("recordingDir");
        recordingDir.setAccessible(true);
        // recordingDir is private and static, so it is set by reflection; the path needs its
        // trailing slash.
        recordingDir.set(null, dir.getAbsolutePath() + "/");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // At most 320 bytes are filled per read, but the full size is reported; the 20 ms
                // sleep paces reads like a live microphone.
                System.arraycopy(noise(2000), 0, buf, offset, Math.min(size, 320));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        AudioProcessor.mp3Enabled = true;
        AudioEcho.getInstance();
        AudioProcessor.getInstance().startPlay();
        AudioProcessor.getInstance().startRecord(false);
        for (int n = 0; n < 50; n++) {
            byte[] frame = noise(2000);
            AudioProcessor.getInstance().playFrame(frame, frame.length);
        }
        // The queue must drain before the recording stops, or the file could lack the frames
        // played above.
        waitFor("recorded", () -> AudioEcho.peekInstance().isQueueEmpty());
        Thread.sleep(400);
        AudioProcessor.getInstance().stopRecord();
        AudioProcessor.getInstance().stopPlay();
        AudioEcho.release();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("fMp3.mp3"));
        byte[] mp3 = Files.readAllBytes(files[0].toPath());
        assertTrue(mp3.length > 500);
        // An MPEG audio frame starts with eleven set sync bits: all of byte 0 and the top three
        // bits of byte 1.
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
    }
}
