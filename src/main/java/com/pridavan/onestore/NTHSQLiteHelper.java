/*
 * Keeps one process-wide SQLiteOpenHelper over pridavan.db and hands insert, query and update
 * straight to the database it opens. SQLiteOpenHelper runs onCreate the first time that file is
 * opened, which makes the single key/val table that every later call reads or writes.
 */
package com.pridavan.onestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's settings store: one table of key/val text pairs, read and written by Utility's
 * setConfig/getConfig/addConfig.
 */
public class NTHSQLiteHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "pridavan.db";
	private static final int DB_VERSION = 1;
	public static final String TBL_SETTING = "setting";
	private static NTHSQLiteHelper helper = null;
	
	private NTHSQLiteHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}
	/**
	 * The first Context passed is kept for the life of the process, and later calls return that
	 * same helper whatever Context they bring, which is why TestSupport clears this field between
	 * tests.
	 */
	public static synchronized NTHSQLiteHelper getInstance(Context context){
		if(helper == null){
			helper = new NTHSQLiteHelper(context);
		}
		return helper;
	}
	@Override
	public void onCreate(SQLiteDatabase db){
		// Neither column is unique, so the table itself accepts several rows for one key; keeping
		// one row per key is left to the callers.
		db.execSQL("CREATE TABLE " + TBL_SETTING + " (key TEXT, val TEXT)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}
	/**
	 * Each call asks SQLiteOpenHelper for the database, which opens the file the first time and
	 * then returns the same open connection.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values){
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy){
		return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}
}
