/*
 * Holds one audio clip in memory and hands it out in fixed-size packets. setWavFile or
 * readWavDataToCache loads the file and stores it converted to PCM. Playback then calls
 * getCurrBuffer once per tick, which advances curr_index and reports completion, while isSecond
 * and getMaxSecond turn packet counts into seconds at 50 packets per second.
 */
package com.daltatro.bean;

import android.text.TextUtils;

import com.daltatro.audiodevice.dao.PcmToWavUtil;
import com.daltatro.delegate.VoidEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

//wav音频数据体
public class VoiceBean {
    public String wav_name = "";//文件名
    public String wav_path = "";//文件路径
    public byte[] wavData = null;//wav文件数据
    public int pack_size = 320;//每次播放多少
    public int curr_index = 0;//当前索引（计数器）
    /**
     * Reused for every packet, so the caller must send it before the next tick; the last short
     * packet is padded with silence.
     */
    byte[] buffer = new byte[pack_size];//装rtp数据的缓存区
    int last_show_tick_index = 0;//最后一次有效的显示计数值

    //设置wav文件路径（读取到内存中）
    public void setWavFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File f = new File(path);
        // Path and name are kept even when the file is missing, while wavData then stays as it
        // was.
        this.wav_path = path;
        this.wav_name = f.getName();
        if (!f.exists()) {
            //文件不存在时
            return;
        }
        try {
            this.readWavDataToCache(new FileInputStream(path));
        } catch (Exception ignored) {
            this.wavData = null;
        }
    }

    //设置wav文件路径（读取到内存中）
    public void setWavFile(String path, InputStream fis) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File f = new File(path);
        this.wav_path = path;
        this.wav_name = f.getName();
        if (fis == null) {
            //文件流为空，且文件不存在时直接返回
            if (!f.exists()) {
                return;
            }
            //文件流为空但文件存在时，从文件读取
            this.setWavFile(path);
            return;
        }
        this.readWavDataToCache(fis);
    }

    //读取文件流到字节数组中
    public void readWavDataToCache(InputStream fis) {
        // Cleared first, so a null stream leaves no earlier clip behind.
        this.wavData = null;
        if (fis == null) {
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int len = 0;
            byte[] buf = new byte[1024];
            // Reads in 1 KB chunks until end of stream; the stream is closed in finally whether or
            // not reading fails.
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignored) {
            }
        }

        wavData = PcmToWavUtil.getInstance().wavToPcm(bos.toByteArray());//转pcm数据
    }

    //获取当前缓冲区
    public byte[] getCurrBuffer(final VoidEvent onComplete)
    {
        if (this.wavData == null) {
            return buffer;
        }
        // Rounds up: 1000 bytes at 320 per packet gives 3 full packets plus one, so 4.
        int all_pack_count = this.wavData.length / this.pack_size;
        if (this.wavData.length % this.pack_size != 0) {
            all_pack_count++;
        }
        byte[] data = this.getCurrBuffer(this.curr_index++, all_pack_count);
        // Completion is detected one call after the last packet: the index passes the count only
        // on the call that got null, and is then held at the count.
        if (this.curr_index > all_pack_count) {
            this.curr_index = all_pack_count;//最后一个包
            if (onComplete != null) {
                onComplete.callback();
            }
        }
        return data;
    }

    //获取当前缓冲区
    byte[] getCurrBuffer(int index, int all_sub_count) {
        if (index >= all_sub_count) {
            return null;
        }
        if (wavData != null)
        {
            // For the last packet of 1000 bytes, index 3 gives pos 960 and len 40; the other 280
            // bytes are zeroed.
            int pos = index * this.pack_size;
            int len = this.wavData.length - pos;
            if (len > this.pack_size) {
                len = this.pack_size;
            } //if
            System.arraycopy(wavData, pos, buffer, 0, len);
            Arrays.fill(buffer, len, buffer.length, (byte) 0);
        }
        return buffer;
    }


    //清除秒钟状态
    public void clearSecond() {
        this.last_show_tick_index = 0;
    }

    //是否一秒，若是则为真
    public boolean isSecond() {
        boolean show_second = false;

        //处理显示
        if (this.curr_index - this.last_show_tick_index >= 50) {
            show_second = true;
            this.last_show_tick_index = this.curr_index;
        } else {
            show_second = false;//不显示秒
        }

        return show_second;
    }

    //获取秒钟计数
    public int getMaxSecond() {
        if (this.wavData == null) {
            return 0;
        }
        // Whole seconds only: 48000 bytes give 150 packets and 3.
        return this.wavData.length / this.pack_size / 50;
    }
}
