/*
 * Fills a ListView with sound sources as key/value rows, tracks which key the user picked and
 * highlights that row. The selection lives in the single shared instance and is reset on each
 * initData call, so getSelectPhone reflects the latest list.
 */
package com.daltatro.audiodevice.dao;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.daltatro.audiodevice.R;
import com.daltatro.audiodevice.databinding.ItemKeyValueBinding;

import java.util.List;

/**
 * 声音源选择列表：每个声音源一行（sn与IP），点击选中
 */
public class AudioRemoteDao {
    /**
     * Created on the first getInstance call and reused afterwards, so the selection stays between
     * dialogs until initData resets it.
     */
    private static AudioRemoteDao _instance = null;
    private String selectPhone = "";

    public static AudioRemoteDao getInstance() {
        if (_instance == null) _instance = new AudioRemoteDao();
        return _instance;
    }

    public void initData(Activity act, ListView lvShow, List<KeyValBean> items, String uuid) {
        // The preselection applies only when uuid matches a listed key; otherwise the selection
        // stays empty, and getSelectPhone returns "".
        selectPhone = "";
        for (KeyValBean item : items) {
            if (item.key.equals(uuid)) selectPhone = uuid;
        }
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ItemKeyValueBinding row = convertView == null
                        ? ItemKeyValueBinding.inflate(act.getLayoutInflater(), parent, false)
                        : ItemKeyValueBinding.bind(convertView);
                KeyValBean item = items.get(position);
                row.txtKey.setText(item.key);
                row.txtVal.setText(item.val);
                // Rows are colored by key, not by position, so rows that share a key are
                // highlighted together.
                row.getRoot().setBackgroundColor(item.key.equals(selectPhone)
                        ? act.getResources().getColor(R.color.selected) : Color.TRANSPARENT);
                return row.getRoot();
            }
        };
        lvShow.setAdapter(adapter);
        lvShow.setOnItemClickListener((parent, view, position, id) -> {
            // The refresh makes getView repaint both the previously highlighted row and the newly
            // highlighted one.
            selectPhone = items.get(position).key;
            adapter.notifyDataSetChanged();
        });
    }

    public String getSelectPhone() {
        return selectPhone;
    }
}
