package com.daltatro.db;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DbManager extends DBBase{
	private static DbManager _instance=null;
	private DbManager() {
		
	}
	
	/**
	 * Created lazily on first call; the instance has no database until `init` runs on it.
	 */
	public static DbManager getInstance() {
		if(_instance==null) {
			_instance = new DbManager();
		}
		return _instance;
	}
	
	/**
	 * 条数
	 * @param table
	 * @param where
	 * @return
	 */
	public int count(String table,String where) {
		if(_db==null) {
			return 0;
		}
		if(!_db.isOpen()) {
			return 0;
		}
		int count=0;
		// `count(*)` returns one row, so the loop keeps that value; a where of "Title='a'"
		// matching three rows returns 3.
		String sql = "SELECT count(*) FROM "+table+"";
		if(!TextUtils.isEmpty(where)) {
			sql += (" WHERE "+where);
		}
		Cursor cursor = getData(sql);
		while(cursor.moveToNext()) {
			if(cursor.isNull(0)) {
				continue;
			}
			count=cursor.getInt(0);
		}
		cursor.close();
		
		return count;
	}
	
	/**
	 * 查询返回结果[key,value]
	 * @param table
	 * @param kcolumn
	 * @param vcolumn
	 */
	public HashMap<String,String> select(String table,String kcolumn,String vcolumn){
		HashMap<String,String> map = new LinkedHashMap<String, String>();
		if(_db==null) {
			return map;
		}
		if(!_db.isOpen()) {
			return map;
		}
		
		// Reads every row of the table. Rows sharing a key overwrite earlier ones, so the map ends
		// with the last value per key, still in the order keys first appeared. Null cells become
		// empty strings.
		String sql = "SELECT * FROM "+table+"";
		Cursor cursor = getData(sql);
		while(cursor.moveToNext()) {
			int kcindex =cursor.getColumnIndex(kcolumn);
			String key = cursor.isNull(kcindex)?"":cursor.getString(kcindex);
			int vcindex = cursor.getColumnIndex(vcolumn);
			String value = cursor.isNull(vcindex)?"":cursor.getString(vcindex);
			map.put(key, value);
		}
		cursor.close();
		return map;
	}
	
	/**
	 * 查询返回结果[column,value]
	 * @param table
	 * @param where
	 * @return
	 */
	public HashMap<String,String> query_top(String table,String where){
		HashMap<String,String> map = new LinkedHashMap<String, String>();
		if(_db==null) {
			return map;
		}
		if(!_db.isOpen()) {
			return map;
		}
		
		// Yields one row per column with its name and declared type; an empty result means no such
		// table, and the method returns an empty map.
		String sql = "Pragma Table_Info("+table+")";
		HashMap<String,String> cnt=new LinkedHashMap<String,String>();
		Cursor cursor = getData(sql);
		while(cursor.moveToNext()) {
			String colname=cursor.getString(cursor.getColumnIndex("name"));
			String datatype=cursor.getString(cursor.getColumnIndex("type"));
			cnt.put(colname,datatype);
		}
		cursor.close();
		
		if(cnt.size()<=0) {
			return map;
		}
		
		sql = "SELECT * FROM "+table+"";
		if(!TextUtils.isEmpty(where)) {
			sql+=" WHERE "+where+"";
		}
		// Only the first matching row is read; the map stays empty when nothing matches.
		sql+=" limit 1";
		
		cursor = getData(sql);
		while(cursor.moveToNext()) {
			for(String key:cnt.keySet()) {
				int index = cursor.getColumnIndex(key);
				map.put(key, cursor.isNull(index)?"":cursor.getString(index));
			}
			
		}
		cursor.close();
		
		return map;
	}
	
	/**
	 * 查询返回结果(and)
	 * @param table
	 * @param where
	 */
	public List<HashMap<String,String>> query(String table,String where){
		// `WHERE` is added only for a non-empty condition because `queryRaw` appends its argument
		// verbatim; "Title='x'" gives `SELECT * FROM VoiceIVRs WHERE Title='x'`.
		if(!TextUtils.isEmpty(where)) {
			where = " WHERE "+where;
		}
		return queryRaw(table,where);
	}
	
	/**
	 * `whereRaw` is appended exactly as given, so it needs a leading space and may also carry
	 * `ORDER BY` or `LIMIT`. Each row becomes a map from every table column to its text, with
	 * nulls as empty strings.
	 */
	public List<HashMap<String,String>> queryRaw(String table,String whereRaw){
		List<HashMap<String,String>> maplist = new ArrayList<HashMap<String,String>>();
		if(_db==null) {
			return maplist;
		}
		if(!_db.isOpen()) {
			return maplist;
		}
		String sql = "Pragma Table_Info("+table+")";
		HashMap<String,String> cnt=new LinkedHashMap<String,String>();
		Cursor cursor = getData(sql);
		while(cursor.moveToNext()) {
			String colname=cursor.getString(cursor.getColumnIndex("name"));
			String datatype=cursor.getString(cursor.getColumnIndex("type"));
			cnt.put(colname,datatype);
		}
		cursor.close();
		if(cnt.size()<=0) {
			return maplist;
		}
		sql = "SELECT * FROM "+table+"";
		if(!TextUtils.isEmpty(whereRaw)) {
			sql+=whereRaw;
		}
		
		cursor = getData(sql);
		while(cursor.moveToNext()) {
			HashMap<String,String> map = new LinkedHashMap<String, String>();
			for(String key:cnt.keySet()) {
				int index = cursor.getColumnIndex(key);
				map.put(key, cursor.isNull(index)?"":cursor.getString(index));
			}
			maplist.add(map);
		}
		cursor.close();
		
		return maplist;
	}
	
	public void insert(String table,HashMap<String,String> kvmap) {		
		if(_db==null) {
			return;
		}		
		if(!_db.isOpen()) {
			return;
		}
		
		// Only map keys that name a table column are inserted, in column order; if none match,
		// nothing is written.
		String sql = "Pragma Table_Info("+table+")";
		Cursor cursor = getData(sql);
		String cnames="";
		String values="";
		List<Object> args = new ArrayList<Object>();
		while(cursor.moveToNext()) {
			String colname=cursor.getString(cursor.getColumnIndex("name"));
			String datatype=cursor.getString(cursor.getColumnIndex("type"));
			if(kvmap.containsKey(colname)) {
				cnames+=(colname+",");
				values+="?,";
				// Columns whose type contains "char(", such as `Title nvarchar(500)`, get
				// `String.valueOf`, which turns a null value into the text "null". Other columns,
				// such as `CreateTime int`, bind the value as is, so null stays SQL NULL.
				if(datatype.toLowerCase().contains("char(")) {
					args.add(String.valueOf(kvmap.get(colname)));
				}else {
					args.add(kvmap.get(colname));
				}
			}
		}
		cursor.close();
		
		cnames=cnames.trim();
		if(cnames.endsWith(",")) {
			cnames=cnames.substring(0,cnames.length()-1);
		}
		values=values.trim();
		if(values.endsWith(",")) {
			values=values.substring(0,values.length()-1);
		}
		
		if(TextUtils.isEmpty(cnames)) {
			return;
		}
		// Bind arguments line up one per ? with the column list; the boolean result is discarded.
		execSQL("INSERT INTO "+table+"("+cnames+") VALUES("+values+")", args.toArray());
	}

	private boolean execSQL(String SQL, Object[] bindArgs) {
		try {
			if (_db != null) {
				_db.execSQL(SQL, bindArgs);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
    
	/**
	 * 更新
	 * @param table
	 * @param kvmap (k,v) ("userId","test") => "update table set userId=test where uuid='00000001'"
	 * @param where (语句) ("uuid='0000000001'") => "update table set userId=test where uuid='00000001'"
	 */
	public void update(String table,String where,HashMap<String,String> kvmap) {
		// An empty condition returns without updating, so this method never touches every row.
		if(TextUtils.isEmpty(where)) {
			return;
		}
		if(_db==null) {
			return;
		}
		
		if(!_db.isOpen()) {
			return;
		}
		
		String sql = "Pragma Table_Info("+table+")";
		Cursor cursor = getData(sql);
		String klists="";
		List<Object> args = new ArrayList<Object>();
		while(cursor.moveToNext()) {
			String colname=cursor.getString(cursor.getColumnIndex("name"));
			String datatype=cursor.getString(cursor.getColumnIndex("type"));
			
			if(kvmap.containsKey(colname)) {
				klists+=(colname+"=?,");
				if(datatype.toLowerCase().contains("char(")) {
					args.add(String.valueOf(kvmap.get(colname)));
				}else {
					args.add(kvmap.get(colname));
				}
			}
		}
		cursor.close();
		klists=klists.trim();
		if(klists.endsWith(",")) {
			klists=klists.substring(0,klists.length()-1);
		}
		
		// With kvmap {Title:"x"} and where "CreateTime=5", this gives `UPDATE VoiceIVRs SET
		// Title=? WHERE CreateTime=5` with args ["x"]. If no key matches, the SET list is empty
		// and `execSQL` swallows the resulting error.
		sql = "UPDATE "+table+" SET "+klists+"";
		
	    execSQL(sql+" WHERE "+where, args.toArray());
	}
	
    /**
     * 删除
     * @param table
     * @param where
     */
	public boolean delete(String table,String where) {
		// Returns `execSQL`'s result: true when the statement ran, even if no row matched, and
		// false on error or without a database.
		if(TextUtils.isEmpty(where)) {
			return false;
		}
		
		String sql = "delete from "+table+"";
		return execSQL(sql+" where "+where);
	}
}
