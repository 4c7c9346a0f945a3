/*
 * Opens the SQLite database HRecordDatabase at version 1 and creates HRecordTable. Each row is one
 * reading: an autoincrement id plus text columns for phone number, the h_date key, three
 * particulate values, voc, humidity and temperature.
 */
package com.synovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class idtDatabaseHelper extends SQLiteOpenHelper {

	private static final boolean bDebug = false;
	private static final String TAG = "idtDatabaseHelper";
	private static final String DATABASE_NAME = "HRecordDatabase";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "HRecordTable";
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
	 * 1 and schema changes must go through DATABASE_VERSION.
	 */
	public idtDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory fac,
			int version) {
		super(context, DATABASE_NAME, fac, DATABASE_VERSION);
	}

	public idtDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All values are stored as text, so readers parse them back, as Utilities does with
		// Integer.parseInt.
		String sql = "Create table %s (%s integer primary key autoincrement,%s text,%s text, %s text, %s text, %s text, %s text, %s text, %s text);";
		sql = String.format(sql, TABLE_NAME, KEY_ID, KEY_PHONE_NUMBER,
				KEY_HDATE, KEY_PM_1_0, KEY_PM_2_5, KEY_PM_10, KEY_VOC,
				KEY_HUMIDITY, KEY_TEMPERATURE);
		db.execSQL(sql);
		Log(TAG, "create table :\n" + sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table together with every stored reading.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		Log(TAG, "Upgrading database. Existing contents will be lost. ["
				+ oldVersion + "]->[" + newVersion + "]");
	}

	private void Log(String tag, String msg) {
	}
}
