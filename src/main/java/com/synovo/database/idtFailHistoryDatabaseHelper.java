/*
 * Opens a separate SQLite database, FailHistoryDatabaseHelper, at version 1 and creates
 * FAILHISTORYDATARecordTable. It holds the same reading columns as the record table plus province,
 * city and district. Its constructors and upgrade path work like those of idtDatabaseHelper.
 */
package com.synovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class idtFailHistoryDatabaseHelper extends SQLiteOpenHelper {

	private static final boolean bDebug = false;
	private static final String TAG = "idFailHistoryDatabaseHelper";
	private static final String DATABASE_NAME = "FailHistoryDatabaseHelper";
	private static final int DATABASE_VERSION = 1;
	private static final String FAILHISTORYDATA_TABLE_NAME = "FAILHISTORYDATARecordTable";
	private static final String KEY_ID = "id";
	private static final String KEY_PHONE_NUMBER = "phone_number";
	private static final String KEY_HDATE = "h_date";
	private static final String KEY_PM_1_0 = "pm_1_0";
	private static final String KEY_PM_2_5 = "pm_2_5";
	private static final String KEY_PM_10 = "pm_10";
	private static final String KEY_VOC = "voc";
	private static final String KEY_HUMIDITY = "humidity";
	private static final String KEY_TEMPERATURE = "temperature";
	private static final String KEY_PROVINCE = "province";
	private static final String KEY_CITY = "city";
	private static final String KEY_DISTRICT = "district";

	/**
	 * The name and version arguments are ignored, so every instance opens the same file at version
	 * 1.
	 */
	public idtFailHistoryDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory fac, int version) {
		super(context, DATABASE_NAME, fac, DATABASE_VERSION);
	}

	public idtFailHistoryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Eleven text columns follow the autoincrement id. Each %s must line up with a key in the
		// argument list, so adding a column means adding both in matching positions.
		String sql2 = "Create table %s (%s integer primary key autoincrement,%s text,%s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text);";
		sql2 = String.format(sql2, FAILHISTORYDATA_TABLE_NAME, KEY_ID,
				KEY_PHONE_NUMBER, KEY_HDATE, KEY_PM_1_0, KEY_PM_2_5, KEY_PM_10,
				KEY_VOC, KEY_HUMIDITY, KEY_TEMPERATURE, KEY_PROVINCE, KEY_CITY,
				KEY_DISTRICT);
		db.execSQL(sql2);
		Log(TAG, "create table :\n" + sql2);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops this table and every reading in it.
		String sql2 = "DROP TABLE IF EXISTS " + FAILHISTORYDATA_TABLE_NAME;
		db.execSQL(sql2);
		Log(TAG, "Upgrading database. Existing contents will be lost. ["
				+ oldVersion + "]->[" + newVersion + "]");
	}

	private void Log(String tag, String msg) {
	}

}
