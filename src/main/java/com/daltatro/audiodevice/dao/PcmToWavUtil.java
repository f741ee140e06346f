/*
 * Converts between WAV files and raw PCM: wavToPcm walks the RIFF chunk list to pull out the data
 * chunk, and pcmToWav writes a 44-byte canonical header for 8 kHz mono 16-bit audio, followed by
 * the samples.
 */
package com.daltatro.audiodevice.dao;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * WAV <-> PCM for the audio used everywhere here: 8 kHz mono 16-bit PCM, 320-byte frames, 50 a
 * second.
 */
public class PcmToWavUtil {
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;
    private static PcmToWavUtil _instance = null;

    public static PcmToWavUtil getInstance() {
        if (_instance == null) _instance = new PcmToWavUtil();
        return _instance;
    }

    /**
     * wav文件内容转pcm数据：按块查找data块；不是RIFF/WAVE时返回null
     */
    public byte[] wavToPcm(byte[] wav) {
        if (wav == null || wav.length < 12
                || !"RIFF".equals(new String(wav, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(wav, 8, 4, StandardCharsets.US_ASCII))) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start after the 12-byte RIFF header, and each has a 4-byte id and a little-endian
        // unsigned 32-bit size. In a 44-byte canonical file, "fmt " at 12 with size 16 moves pos
        // to 36; "data" at 36 then moves pos to 44, and the samples are copied from there.
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            long size = buf.getInt(pos + 4) & 0xFFFFFFFFL;
            pos += 8;
            if ("data".equals(id)) {
                // A data chunk whose declared size runs past the end of the array is cut to the
                // bytes actually present.
                return Arrays.copyOfRange(wav, pos, (int) Math.min(wav.length, pos + size));
            }
            // A chunk with an odd size is followed by one pad byte, so a size of 5 advances pos by
            // 6.
            pos += size + (size & 1);
        }
        return null;
    }

    /**
     * pcm数据保存为wav文件
     */
    public void pcmToWav(byte[] pcm, String path) {
        // 8000 × 1 × 16 / 8 gives 16000 bytes per second, and the block align is 2 bytes per
        // sample.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, which is 36 header bytes plus the
        // PCM, so 19200 bytes of PCM gives 19236. pcm must not be null.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) CHANNELS).putInt(SAMPLE_RATE).putInt(byteRate)
                .putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        // Write errors are only printed, so the caller gets no sign that the file is missing or
        // partial.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(pcm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
