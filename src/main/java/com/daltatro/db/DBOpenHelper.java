/*
 * Creates and migrates the database through a lazily built singleton `SQLiteOpenHelper` at schema
 * version 2. A fresh database gets `createTables`. An upgrade does four things in order: it
 * renames each existing table with a `_tmp_<oldVersion>` suffix, recreates the tables, copies back
 * the columns that both schemas share, and drops the renamed copies. `addOrUpdate` is a separate
 * public upsert keyed on one column, and `SysConfigInit` runs after both paths.
 */
package com.daltatro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static DBOpenHelper instance;

	/**
	 * The helper is built only on the first call, so context arguments passed later are ignored;
	 * the version number 2 given here is what triggers `onUpgrade` for older databases.
	 */
	public static DBOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBOpenHelper(context, ContentData.DB_NAME, null, 2);
		}
		return instance;
	}

	private DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
		SysConfigInit(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The rename must come before createTables, or the create statement would fail on the
		// existing table.
		String name = "_tmp_" + oldVersion;
		renameAllOldTable(db, name);
		createTables(db);
		// This step must follow `createTables` so the new table exists to receive rows; upgrading
		// from version 1 copies `VoiceIVRs_tmp_1` into `VoiceIVRs`.
		insertAllBak(db, name);
		SysConfigInit(db);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(ContentData.VoiceIVRs.CREATE_SQL);
	}

	private void insertAllBak(SQLiteDatabase db, String name) {
		insertBak(db, name, ContentData.VoiceIVRs.TABLE_NAME);
	}

	private void renameAllOldTable(SQLiteDatabase db, String name) {
		renameOldTable(db, name, ContentData.VoiceIVRs.TABLE_NAME);
	}

	/**
	 * Counts the rows where `cd_field` equals `cd_value`, then updates them if any exist or
	 * inserts `dbvalues` otherwise. A failed count leaves `recount` at 0, so the call falls
	 * through to insert. Errors are printed, not thrown.
	 */
	public void addOrUpdate(SQLiteDatabase db, String tableName,
			ContentValues dbvalues, String cd_field, String cd_value) {
		String[] where = { cd_value };
		int recount = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from " + tableName
					+ " where " + cd_field + "=?", where);
			if (cursor != null && cursor.moveToFirst()) {
				recount = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		try {
			if (recount > 0) {
				db.update(tableName, dbvalues, cd_field + "=?", where);
			} else {
				db.insert(tableName, null, dbvalues);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless the backup table exists. When no columns are shared, no rows are copied,
	 * but the backup is still dropped.
	 */
	private void insertBak(SQLiteDatabase db, String bakSuffix,
			String tableNameStr) {
		if (isTableExist(db, tableNameStr + bakSuffix)) {
			String columns = getTableColumn(db, tableNameStr, tableNameStr
					+ bakSuffix);
			if (columns != null && !"".equals(columns)) {
				db.execSQL("insert into " + tableNameStr + "(" + columns
						+ ") select " + columns + " from " + tableNameStr
						+ bakSuffix);
			}
			db.execSQL("DROP TABLE IF EXISTS " + tableNameStr + bakSuffix);
		}
	}

	/**
	 * Tables that do not exist are skipped, and `insertBak` then finds no backup and copies
	 * nothing.
	 */
	private void renameOldTable(SQLiteDatabase db, String bakSuffix,
			String tableNameStr) {
		if (isTableExist(db, tableNameStr)) {
			db.execSQL("alter table " + tableNameStr + " rename to "
					+ tableNameStr + bakSuffix);
		}
	}

	/**
	 * Looks up the trimmed name in `sqlite_master`; any exception during the lookup yields false.
	 */
	private boolean isTableExist(SQLiteDatabase db, String tableName) {
		boolean ret = false;
		if (tableName == null)
			return false;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from Sqlite_master  where type ='table' and name ='"
					+ tableName.trim() + "' ";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					ret = true;
					cursor.close();
				}
			}

		} catch (Exception e) {
		}
		cursor.close();
		return ret;
	}

	// Columns present in both the backup table and the new table
	private String getTableColumn(SQLiteDatabase db, String tableName,
			String tableNameBak) {
		String columns = "";
		String[] backColumns = null;
		Cursor backcursor = null;
		try {
			// Only the column names are read, and a cursor reports these even when the table has
			// no rows.
			backcursor = db.rawQuery("select * from " + tableNameBak
					+ " limit 1", null);
			if (backcursor != null) {
				backColumns = backcursor.getColumnNames();
			}
		} catch (Exception e) {
		} finally {
			backcursor.close();
		}
		String[] columnNames = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from " + tableName
					+ " limit 1", null);
			if (cursor != null) {
				columnNames = cursor.getColumnNames();
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		// Keeps the backup table's column order. For backup columns `CreateTime`, `Old`, `Title`
		// and new columns `CreateTime`, `Title`, `WavPath`, the result is "CreateTime,Title".
		if (backColumns != null && columnNames != null) {
			for (int i = 0, ilen = backColumns.length; i < ilen; i++) {
				for (int j = 0, jlen = columnNames.length; j < jlen; j++) {
					if (backColumns[i].equals(columnNames[j])) {
						if (!"".equals(columns)) {
							columns += ",";
						}
						columns += backColumns[i];
						break;
					}
				}
			}
		}
		return columns;
	}

	public void SysConfigInit(SQLiteDatabase db) {

	}

}
