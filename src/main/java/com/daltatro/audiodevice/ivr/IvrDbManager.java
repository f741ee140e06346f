/*
 * Wraps the shared DbManager for the VoiceIVRs table, using CreateTime as each record's key for
 * insert, update and delete. init opens the connection and marks the manager ready; until then
 * getVoiceIVRs returns App.voiceIvrs untouched. Loaded records replace the contents of
 * App.voiceIvrs, which other classes read directly.
 */
package com.daltatro.audiodevice.ivr;

import android.content.Context;

import com.daltatro.audiodevice.App;
import com.daltatro.audiodevice.ivr.bean.VoiceIvrBean;
import com.daltatro.db.DbManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

//数据库管理类
public class IvrDbManager {
    private static IvrDbManager _instance = null;
    private boolean isInit = false; //初始化标识
    private static final String TAG = "IvrDbManager";
    protected Context _context = null;

    //构造方法
    private IvrDbManager() {
    }

    //用于获取单例类的实例化对象
    public static IvrDbManager getInstance() {
        if (_instance == null) {
            _instance = new IvrDbManager();
        }
        return _instance;
    }

    //初始化
    public void init(Context context) {

        // Closing first means a second init call drops the earlier connection before opening a new
        // one.
        this.release();//先释放一下
        this.isInit = true;
        this._context = context;

        DbManager.getInstance().init(context);//初始化数据库连接
    }

    //释放数据
    public void release() {
        this.isInit = false;
        DbManager.getInstance().close();
    }

    //获取所有语音片段列表
    public List<VoiceIvrBean> getVoiceIVRs() {
        if (!this.isInit) {
            return App.voiceIvrs;
        }
        // The list is cleared before the query, so a null result leaves it empty.
        App.voiceIvrs.clear();
        String where = "CreateTime>=0 order by CreateTime";
        List<HashMap<String, String>> all_result = DbManager.getInstance().query("VoiceIVRs", where);//按创建时间取出所有数据库记录
        if (all_result == null) {
            return App.voiceIvrs;
        }
        int index = 0;
        for (HashMap<String, String> map : all_result) {
            VoiceIvrBean bean = new VoiceIvrBean();
            bean.Copy(map);
            index++;
            // Index is 1-based in CreateTime order: three rows get 1, 2 and 3.
            bean.Index = index;
            App.voiceIvrs.add(bean);
        }
        return App.voiceIvrs;
    }

    //添加语音片段
    public boolean addIvrItem(VoiceIvrBean new_item) {
        if (new_item == null) {
            return false;
        }
        // An existing row with the same CreateTime is deleted first, so the insert replaces it;
        // the fetched map is reused as the row to insert, with its three keys overwritten by
        // SetValues.
        HashMap<String, String> map = DbManager.getInstance().query_top("VoiceIVRs", "CreateTime=" + new_item.CreateTime);
        if (map != null && map.size() > 0) {
            //如果创建时间相同，则删除原先的记录
            this.deleteIvrItem(new_item);
        }
        new_item.SetValues(map);
        DbManager.getInstance().insert("VoiceIVRs", map);
        return true;
    }

    //更新语音片段
    public boolean updateIvrItem(VoiceIvrBean new_item) {
        if (new_item == null) {
            return false;
        }
        LinkedHashMap<String, String> kv_pairs = new LinkedHashMap<>();
        new_item.SetValues(kv_pairs);
        // Only the row whose CreateTime matches is changed; the LinkedHashMap keeps the columns in
        // SetValues order.
        DbManager.getInstance().update("VoiceIVRs", "CreateTime=" + new_item.CreateTime, kv_pairs);
        return true;
    }

    //删除语音片段
    public boolean deleteIvrItem(VoiceIvrBean old_item) {
        if (old_item == null) {
            return false;
        }
        return DbManager.getInstance().delete("VoiceIVRs", "CreateTime=" + old_item.CreateTime);
    }

    public void clearOtherTasks(String sql_where){
    }

}
