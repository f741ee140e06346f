/*
 * Writes a two-channel MP3 of a call through a native encoder from the AudioEcho library. start
 * opens the encoder and a new time-stamped file. encodeFrame collects pairs of 320-byte frames,
 * far-end as left and recorded as right, and encodes each pair as one chunk. stop encodes what is
 * left in the echo queue, flushes, closes the file and deletes it if no frame ever arrived. The
 * file stream, mp3Buffer, started and hasAudio are static state changed under lock. encodeFrame
 * and stop do nothing unless start succeeded.
 */
package com.dalvezo.rtclib.codecs;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LameUtil{
    private static final String TAG = "LameUtil";

    static {
        System.loadLibrary("AudioEcho");
    }

    private static native void init(int inSamplerate,
                                    int outChannel, int outSamplerate, int outBitrate, int quality);

    private static native int encode(byte[] buffer_left, byte[] buffer_right, int samples, byte[] mp3buf);

    private static native int flush(byte[] mp3buf);

    private static native void close();


    private static FileOutputStream outputStream = null;
    private static String fileName = "";
    static byte[] mp3Buffer = null;
    private static boolean started = false;
    private static Object lock = new Object();

    private static String recordingDir = "/sdcard/ade_recordings/";

    static boolean hasAudio = false;

    public static boolean isStarted(){
        return started;
    }

    public static void start(int sampleRate) {


        synchronized (lock) {

            if (started)
                return;

            // The arguments are the input rate, two output channels at the same rate, 16 for the
            // bitrate argument and quality 9.
            init(sampleRate, 2, sampleRate, 16, 9);

            // The same buffer receives each chunk's encoder output and the final flush output.
            mp3Buffer = new byte[640];

            hasAudio = false;
            // A new file starts on a fresh chunk, not on half of the last recording's.
            bufferToggle = false;

            try {
                File dir = new File(recordingDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The name is the local date and time to the millisecond plus a fixed suffix. A
                // start within the same millisecond produces the same name, and the older file is
                // deleted just below.
                fileName = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSS_").format(new Date(System.currentTimeMillis())) + "fMp3.mp3";
                File file = new File(recordingDir, fileName);
                if (file.exists()) {
                    file.delete();
                }

                outputStream = new FileOutputStream(file);
            } catch (Exception e) {
                // No file to write to: the encoder is closed again and not marked started.
                Log.e(TAG, "mp3录音文件创建失败：" + e.getMessage());
                close();
                return;
            }

            started = true;

        }
    }

    public static void stop() {

        synchronized (lock) {

            if (!started)
                return;

            byte[] emptyChunk = new byte[320];
            //编码队列中的残留帧
            AudioEcho audioEcho = AudioEcho.peekInstance();
            // Each leftover far-end frame is encoded against an all-zero right channel.
            while (!audioEcho.isQueueEmpty()) {
                encodeChunk(audioEcho.pullFrame(), emptyChunk);
            }

            // flush returns the number of trailing bytes the encoder placed in mp3Buffer.
            int outputCount = flush(mp3Buffer);

            try {
                if (outputStream != null) {
                    // The file is closed even when the last write fails.
                    try {
                        if (outputCount > 0)
                        {
                            outputStream.write(mp3Buffer, 0, outputCount);
                            outputStream.flush();
                        }
                    } finally {
                        outputStream.close();
                        outputStream = null;
                    }
                }

                //删除没有声音的mp3文件
                if (!hasAudio) {
                    File file = new File(recordingDir, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "mp3录音文件保存失败：" + e.getMessage());
            }

            // The encoder is closed and started is cleared even when saving the file failed.
            started = false;
            close();

            fileName = "";

            hasAudio = false;

        }

    }

    public static void encodeFrame(byte[] buffer_left, byte[] buffer_right) {


        synchronized (lock) {

            if (!started)
                return;


            hasAudio = true;

            bufferFrame(buffer_left, buffer_right);
        }


    }

    /**
     * Each buffer holds two frames, so a chunk is 640 bytes or 320 samples per channel.
     * bufferToggle selects the half being written.
     */
    static byte[] leftBuffer = new byte[640];
    static byte[] rightBuffer = new byte[640];
    static boolean bufferToggle = false;
    static Object frameLock = new Object();

    /**
     * For example, the first frame goes to offset 0 and sets the toggle. The second frame goes to
     * offset 320, triggers encoding of both halves and clears the toggle again.
     */
    static void bufferFrame(byte[] frameLeft, byte[] frameRight){
        synchronized (frameLock) {
            //写到缓冲区
            System.arraycopy(frameLeft, 0, leftBuffer, bufferToggle ? 320 : 0, 320);

            System.arraycopy(frameRight, 0, rightBuffer, bufferToggle ? 320 : 0, 320);

            //假如开关为开，开始编码及写入。
            if(bufferToggle)
                encodeChunk(leftBuffer, rightBuffer);

            bufferToggle = !bufferToggle;
        }
    }

    static void encodeChunk(byte[] buffer_left, byte[] buffer_right){
        // A write failure is logged and that chunk's output is dropped, while encoding carries on
        // with the next chunk.
        int result = encode(buffer_left ,  buffer_right , 320 , mp3Buffer);

        if (result > 0) {
            if (outputStream != null) {
                try {
                    outputStream.write(mp3Buffer, 0, result);
                    outputStream.flush();
                } catch (Exception e) {
                    Log.e(TAG, "mp3录音写入失败：" + e.getMessage());
                }
            }
        }

    }

}
