package com.daltatro.audiodevice.ivr.bean;

import com.daltatro.audiodevice.App;
import com.daltatro.bean.VoiceBean;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

//语音片段实体类
public class VoiceIvrBean implements Serializable {
    /**
     * Millisecond timestamp; it is also the database key, so two beans made within the same
     * millisecond collide.
     */
    public long CreateTime = 0;//用ms时间戳来表示 当前时间
    public int Index = 0;//序号
    public String Title = "";//显示名称
    public VoiceBean voice = new VoiceBean();//语音片段简要数据

    //构造函数
    public VoiceIvrBean() {
        this.CreateTime = new Date().getTime();//获取ms时间戳
    }

    //另一个构造函数
    public VoiceIvrBean(int index, String title) {
        this.CreateTime = new Date().getTime();//获取ms时间戳
        this.Index = index;
        this.Title = title;
        String guid4 = this.getGUIDPrefix();//唯一随机码
        // The wav file does not exist yet, so setWavFile only records the path and name.
        voice.setWavFile(App.IvrFolderPath + guid4 + ".wav");
    }

    //转换成json串
    public String toString() {
        // WavPath is left empty when the file is missing. Backslashes and quotes in Title are
        // escaped, so the JSON stays whole.
        String wav_path = new File(this.voice.wav_path).exists() ? this.voice.wav_path : "";
        String title = this.Title.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{ \"CreateTime\":" + this.CreateTime + ", \"Title\":\"" + title + "\", \"WavPath\":\"" + wav_path + "\" }";
    }

    //获取4位唯一码
    String getGUIDPrefix() {
        //生成GUID
        String guid = UUID.randomUUID().toString();//生成随机GUID
        guid = guid.replace("-", "");//去除"-"号
        // Only the last 4 hex digits are kept, giving 65536 names; a clash with an existing file
        // leads to a retry.
        String guid4 = guid.substring(guid.length() - 4);//获取尾部4位随机唯一编码
        File f = new File(App.IvrFolderPath, guid4 + ".wav");
        // Recurses until it finds a free name, so a nearly full folder means deep recursion.
        if (f.exists()) {
            //若文件存在则重新获取
            return getGUIDPrefix();
        } else {
            //若可以获取则返回
            return guid4;
        }
    }

    //从另一个bean中复制
    public void Copy(VoiceIvrBean source) {
        this.CreateTime = source.CreateTime;
        this.Index = source.Index;
        this.Title = source.Title;
        //复制语音片段数据
        // A voice of its own, so the new file name below leaves the source's path as it is.
        this.voice = new VoiceBean();
        this.voice.wavData = source.voice.wavData;
        //另外生成一个文件名
        String guid4 = this.getGUIDPrefix();//唯一随机码
        voice.setWavFile(App.IvrFolderPath + guid4 + ".wav");
    }

    //从MAP中复制
    public void Copy(HashMap<String, String> map) {
        if (map == null) {
            return;
        }
        if (map.containsKey("CreateTime")) {
            // Throws NumberFormatException if the stored value is not numeric.
            this.CreateTime = Long.valueOf(map.get("CreateTime"));
        }
        if (map.containsKey("Title")) {
            this.Title = map.get("Title");
        }
        if (map.containsKey("WavPath")) {
            String wavPath = map.get("WavPath");
            //复制语音片段数据
            this.voice.setWavFile(wavPath);
        }
    }

    //设置值为KV对
    public void SetValues(HashMap<String, String> map) {
        // The map must not be null. Only CreateTime, Title and WavPath are written; Index is not
        // stored.
        map.put("CreateTime", "" + this.CreateTime);
        map.put("Title", this.Title);
        map.put("WavPath", this.voice.wav_path);
    }
}
