/*
 * Keeps one `SQLiteDatabase` for subclasses. `init` opens it writable through the `DBOpenHelper`
 * singleton and must run before the transaction methods, which use `_db` without a null check.
 * `close` releases it and clears the field.
 */
package com.daltatro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBBase {
	protected Context _context = null;
	protected static final byte[] writeLock = new byte[0];
	public void init(Context context) {
		_context = context;
		DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(_context);
		_db = dbOpenHelper.getWritableDatabase();
	}

	public void close() {
		if (_db != null) {
			_db.close();
		}
		_db = null;
	}

	protected SQLiteDatabase _db;

	public void beginTransaction() {
		_db.beginTransaction();
	}

	/**
	 * Marks the transaction successful before ending it, so the work done since `beginTransaction`
	 * is committed.
	 */
	public void endTransaction() {
		_db.setTransactionSuccessful();
		_db.endTransaction();
	}

	/**
	 * Returns null when no database is set or the query throws; callers should confirm `_db` is
	 * open before looping on the cursor.
	 */
	protected Cursor getData(String SQL) {
		Cursor cursor = null;
		try {
			if (_db != null) {
				cursor = _db.rawQuery(SQL, new String[] {});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	protected boolean execSQL(String SQL) {
		try {
			if (_db != null) {
				_db.execSQL(SQL);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
