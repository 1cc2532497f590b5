/*
 * Keeps one SQLite table of download records, one row per resource keyed by a unique vid, holding
 * its url, size, accumulated time, expected digest and bytes written so far. A static initializer
 * builds the single instance when the class loads, so the static query, insert and update helpers
 * need no setup. Each helper swallows any Throwable and signals failure only through its result: a
 * null cursor, an id of -1, or nothing for updates.
 */
package com.tencent.tads.fodder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.tads.utility.AppInfo;
import com.tencent.tads.utility.TadUtil;

public class AdDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ad.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_SPLASH = "splash";
	private static AdDatabase instance;
	
	static {
		// Falls back to the application context when TadUtil.CONTEXT is still null at class load
		// time.
		Context context = TadUtil.CONTEXT;
		if (null == context) {
			context = AppInfo.getApplication().getApplicationContext();
		}
		instance = new AdDatabase(context);
	}

	private AdDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// vid is UNIQUE and NOT NULL, so a second insert for the same vid fails and
			// insertRecord returns -1; callers must update existing rows instead.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_SPLASH
					+ " ("
					+ "_id integer primary key autoincrement, "
					+ "url varchar(256),"
					+ "vid varchar(64) NOT NULL UNIQUE,"
					+ "size integer,"
					+ "time long,"
					+ "md_abs varchar(32),"
					+ "progress integer)");
		} catch (Throwable t) {
			// retry once on failure
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ TABLE_SPLASH /* table name */
						+ " ("
						+ "_id integer primary key autoincrement, "
						+ "url varchar(256),"
						+ "vid varchar(64) NOT NULL UNIQUE,"
						+ "size integer,"
						+ "time long,"
						+ "md_abs varchar(32),"
						+ "progress integer)");
			} catch (Throwable x) {
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static Cursor queryRecords(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		Cursor cursor = null;
		try {
			// The caller owns the returned cursor and must close it; null means the query threw.
			cursor = instance.getReadableDatabase().query(TABLE_SPLASH, columns,
					selection, selectionArgs, groupBy, having, orderBy);
		} catch (Throwable t) {
		}
		return cursor;
	}

	public static long insertRecord(ContentValues values) {
		long id = -1L;
		try {
			id = instance.getWritableDatabase().insert(TABLE_SPLASH, null, values);
		} catch (Throwable t) {
		}
		return id;
	}

	public static void updateRecords(ContentValues values,
			String whereClause, String[] whereArgs) {
		try {
			instance.getWritableDatabase().update(TABLE_SPLASH, values,
					whereClause, whereArgs);
		} catch (Throwable t) {
		}
	}

}
