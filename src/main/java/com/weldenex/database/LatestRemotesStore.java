/*
 * Keeps the recently remote-controlled hosts in a SQLite table, one row per host flag. The
 * constructor opens the database for writing and creates the table on first use. saveHost inserts
 * or overwrites a host, loadHosts returns every row newest first with its access time turned into
 * minutes ago, and close releases the connection.
 */
package com.weldenex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.weldenex.model.RemotedHost;

import java.util.LinkedList;
import java.util.List;

/**
 * 类名: LatestRemotesStore
 * 描述: 最近远控主机记录
 */
public class LatestRemotesStore {

	private final String     databaseName   = "WHDS";
	/**
	 * onUpgrade is empty, so raising this number would leave an existing table unchanged.
	 */
	private int              databaseVersion = 1;
	private SQLiteDatabase   database;

	public LatestRemotesStore(Context context) {
		LatestRemotesHelper helper = new LatestRemotesHelper(
			context,
			databaseName,
			null,
			databaseVersion);

		// Opening here may create the file and run onCreate; it throws if the database cannot be
		// opened for writing.
		database = helper.getWritableDatabase();
	}

	/**
	 * 函数名: close
	 * 功  能: 关闭数据库
	 * 参  数: []
	 * 返回值: void
	 */
	public void close() {
		if (database != null) database.close();
	}

	/**
	 * 函数名: saveHost
	 * 功  能: Save Latest Remote Host Information
	 * 参  数: [RemotedHost host]
	 * 返回值: void
	 */
	public void saveHost(RemotedHost host) {
		// A null host is dropped silently.
		if (host == null || database == null) return;

		ContentValues values = new ContentValues();
		values.put("FLAG", host.getFlag());
		values.put("GROUP_NAME", host.getGroupName());
		values.put("BAR_NAME", host.getBarName());
		values.put("HOST_NAME", host.getHostName());
		values.put("HOST_TYPE", host.getHostType());
		values.put("LOCAL_IP", host.getLocalIP());
		values.put("ACCESS_TIME", host.getAccessTime());
		// FLAG is the primary key, so a flag that is already stored has its row replaced, with the
		// new access time.
		database.replace("LATEST_REMOTES", null, values);
	}

	/**
	 * 函数名: loadHosts
	 * 功  能: 最新远控信息
	 * 参  数: []
	 * 返回值: List<RemotedHost>
	 */
	public List<RemotedHost> loadHosts() {
		// Gives null, not an empty list, when there is no database; an empty table gives an empty
		// list.
		if (database == null) return null;

		Cursor cursor = database.rawQuery("SELECT * FROM LATEST_REMOTES ORDER BY ACCESS_TIME DESC", null);

		if (cursor == null) return null;

		String flag;
		String groupName;
		String barName;
		String hostName;
		int hostType;
		String localIP;
		long accessTime;
		List<RemotedHost> infoList = new LinkedList<RemotedHost>();

		while (cursor.moveToNext()) {
			flag = cursor.getString(cursor.getColumnIndex("FLAG"));
			groupName = cursor.getString(cursor.getColumnIndex("GROUP_NAME"));
			barName = cursor.getString(cursor.getColumnIndex("BAR_NAME"));
			hostName = cursor.getString(cursor.getColumnIndex("HOST_NAME"));
			hostType = cursor.getInt(cursor.getColumnIndex("HOST_TYPE"));
			localIP = cursor.getString(cursor.getColumnIndex("LOCAL_IP"));
			accessTime = cursor.getLong(cursor.getColumnIndex("ACCESS_TIME"));
			// The last argument is elapsed whole minutes, not the stored time: a stored value of
			// 1,000,000 read at 1,330,000 gives 330,000 / 60,000 = 5, with the remainder dropped.
			// ACCESS_TIME must therefore be epoch milliseconds.
			infoList.add(new RemotedHost(
				flag,
				groupName,
				barName,
				hostName,
				hostType,
				localIP,
				(System.currentTimeMillis() - accessTime) / DateUtils.MINUTE_IN_MILLIS
			));
		}

		cursor.close();
		return infoList;
	}

	//*****************************************************************
	// 					LatestRemotesHelper
	//*****************************************************************
	private final class LatestRemotesHelper extends SQLiteOpenHelper {

		public LatestRemotesHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// FLAG as primary key is what lets saveHost's replace overwrite a host; the sizes in
			// parentheses are not enforced by SQLite.
			db.execSQL(
				"CREATE TABLE LATEST_REMOTES (" +
					"FLAG TEXT (64) PRIMARY KEY, " +
					"GROUP_NAME TEXT (50), " +
					"BAR_NAME TEXT (50), " +
					"HOST_NAME TEXT (50), " +
					"HOST_TYPE INTEGER (1), " +
					"LOCAL_IP TEXT (15), " +
					"ACCESS_TIME NUMERIC (64))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
