/*
 * Constants shared by the database code: the file name that `DBOpenHelper` opens, the content
 * authority and URI base, and for the `VoiceIVRs` table its column names, content URI and create
 * statement. `CREATE_SQL` is built from the column constants, so renaming a constant renames the
 * created column.
 */
package com.daltatro.db;

import android.net.Uri;

public class ContentData {
	public static final String DB_NAME = "dialeraudio.db";
	public static final String AUTHORITY = "cn.com.mass.audioprovider";
	public static final String DB_URI = "content://"+AUTHORITY+"/";
	public static class VoiceIVRs {
		public static final String TABLE_NAME = "VoiceIVRs";
		public static final String CreateTime = "CreateTime";
		public static final String Title = "Title";
		public static final String WavPath = "WavPath";
		
		public static Uri URI = Uri.parse("content://" + AUTHORITY
				+ "/voiceivr");
		
		public static String CREATE_SQL = "create table VoiceIVRs("
			+ CreateTime + " int,"
			+ Title + " nvarchar(500),"
			+ WavPath + " nvarchar(500)"
       + ");";
	}
}
