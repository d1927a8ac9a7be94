/*
 * Opens an SQLite database named geobiz_db at version 1 and runs the app's chat and connection
 * queries against it. onCreate and onUpgrade are empty, so the chat_messages and Connection_Data
 * tables are not built here; copyDataBase can put a bundled asset copy in place instead. Every
 * query gets its handle through getSQDB. The read_receipt_flag column moves from 1 to 2 in
 * setMessageDeliveredStatus, from 1 or 2 to 3 in setMessageReadStatus, and
 * getTickStatusByMessageId reads it back. read turns any result into a DataHolder of string rows.
 */
package com.jalnelin.geobiz.config;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Used for the asset copy, the database path, the second helper and the notification service.
	 */
	public Context mContext = null;
	/**
	 * Set by copyDataBase and db_delete just before each uses it.
	 */
	String DB_PATH = "";
	 /**
	  * Second helper, created lazily by getSQDB; all query handles come from this one, not from
	  * the outer instance.
	  */
	 private DBHelper dbHelper=null;
	public static String DB_NAME = "geobiz_db";

	public DBHelper(Context context) {
		super(context, "geobiz_db", null, 1);
		this.mContext = context;
	}

	/**
	 * Builds a new helper on each call, so callers never share an instance.
	 */
	public static DBHelper getInstance(Context ctx) {

		return new DBHelper(ctx);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Copies the asset named DB_NAME into the app's database directory, overwriting any file
	 * already there; a missing asset throws from open.
	 */
	public void copyDataBase() throws Exception {

		DB_PATH = mContext.getDatabasePath(DB_NAME).getParent() + "/";
		Log.i("Database", "New database is being copied to device!");
		byte[] buffer = new byte[1024];
		OutputStream myOutput = null;
		int length;
		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(DB_NAME);
		// transfer bytes from the input file to the output file
		myOutput = new FileOutputStream(DB_PATH + DB_NAME);
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.close();
		myOutput.flush();
		myInput.close();
		Log.i("Database", "New database has been copied to device!");
	}

	/**
	 * Removes the database file at a fixed package path; does nothing if the file is absent.
	 */
	public void db_delete() {
		DB_PATH = "/data/data/" + "com.jalnelin.geobiz" + "/databases/";
		File file = new File(DB_PATH + DB_NAME);
		if (file.exists()) {
			file.delete();
			System.out.println("delete database file.");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}


	/**
	 * Closes the second helper on every call and then reopens it with getWritableDatabase, so a
	 * database or cursor obtained from an earlier call is closed by the next one.
	 */
	private SQLiteDatabase getSQDB() {
		if (dbHelper == null) {
			dbHelper = new DBHelper(mContext);
		}
		try {
			if(dbHelper != null)
			{
				dbHelper.close();
				
			}
		} catch (Exception e) {
		}
		return dbHelper.getWritableDatabase();
	}


	/**
	 * Returns true unless insert reports -1. A null senderid is stored as the text "null" through
	 * String.valueOf, and the unread counts exclude exactly that text.
	 */
	public boolean insertChatData(String MessageId, String content, String timestamp, String senderid,
								  String sender_name, String sender_profile_image, String receiverid,
								  String receive_name, String receive_profile_image, String read_flag,String read_receipt_flag) {
		ContentValues cv = new ContentValues();
		cv.put("message_id", MessageId);
		cv.put("content", content);
		cv.put("timestamp", timestamp);
		cv.put("senderid", String.valueOf(senderid).trim());
		cv.put("sender_name", sender_name);
		cv.put("sender_profile_image", sender_profile_image);
		cv.put("receiverid", receiverid);
		cv.put("receive_name", receive_name);
		cv.put("receive_profile_image", receive_profile_image);
		cv.put("read_flag", read_flag);
		cv.put("read_receipt_flag", read_receipt_flag);
		SQLiteDatabase sd = getSQDB();
		return sd.insert("chat_messages", null, cv) != -1;
	}

	/**
	 * Is_Sync is stored as text; setConnectionIsSync matches the literal 'true'.
	 */
	public boolean insertConnectionData(String fromuser_id,String touser_id, String is_sync) {
		ContentValues cv = new ContentValues();
		cv.put("FromUser_ID", fromuser_id);
		cv.put("ToUser_ID", touser_id);
		cv.put("Is_Sync", is_sync);
		SQLiteDatabase sd = getSQDB();
		return sd.insert("Connection_Data", null, cv) != -1;
	}


	/***
	 * This method is used by CHAT after open perticulat user chat view.
	 * Pass current user id as parameter
	 *
	 * Update the perticular user messages as read.
	 * Update read_flag=1
	 * @param sender_id
     */
	public void setMessageAsRead(String sender_id) {
		ContentValues cv = new ContentValues();
		cv.put("read_flag", "1");
		// Only that sender's rows still at '0' change, so a repeated call updates nothing.
		getSQDB().update("chat_messages", cv, "senderid=? AND read_flag='0'", new String[]{String.valueOf(sender_id)});

		//Remove xmpp notification.
		try {
			// Each sender has a Paper book whose keys are notification ids; each key is parsed to
			// an int and cancelled, and a non-numeric key is skipped by the inner catch.
			List<String> mKeys =  Paper.book("XMPPSERVICE_NOTIFICATIONS_ID"+sender_id).getAllKeys();
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			for (String key: mKeys
					) {

				try {
					notificationManager.cancel(Integer.parseInt(key));
				}catch (Exception e){}
			}
		}catch (Exception e){}
	}

	public void setConnectionIsSync(String ToUser) {
		ContentValues cv = new ContentValues();
		cv.put("Is_Sync", "false");
		// Flips only rows for that receiver that are still 'true'.
		getSQDB().update("Connection_Data", cv, "ToUser_ID=? AND Is_Sync='true'", new String[]{String.valueOf(ToUser)});
	}

	/***
	 * This unread message count used for display unread messages number in badge
	 * @param sender_id
     */
	public int getUnreadCount(String sender_id) {
		int i = 0;
		try {
			String Query = "select count(*) from chat_messages where senderid=? AND read_flag='0' AND senderid <> 'null'";
			Cursor mCursor = getSQDB().rawQuery(Query, new String[]{String.valueOf(sender_id)});
			// count(*) always yields one row, so column 0 of the first row holds the count; any
			// error is printed and 0 is returned.
			if (mCursor != null) {
				mCursor.moveToFirst();
				i = mCursor.getInt(0);
				mCursor.close();
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
		return i;
	}

	/***
	 * This unread message count used for display unread messages number in badge
	 */
	public int getAllUnreadCount() {
		int i = 0;
		try {
			String Query = "select count(*) from chat_messages where read_flag='0' AND senderid <> 'null'";
			Cursor mCursor = getSQDB().rawQuery(Query, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				i = mCursor.getInt(0);
				mCursor.close();
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
		return i;
	}



	/**
	 * Runs raw SQL with no bound arguments and copies every cursor row into the holder as column
	 * name to string value, in column order; no rows gives an empty holder.
	 */
	public DataHolder read(String sql) {

		DataHolder _holder = null;
		Cursor c = this.getSQDB().rawQuery(sql, null);
		if (c != null) {
			c.moveToFirst();
			_holder = new DataHolder();
			while (!c.isAfterLast()) {
				int count = c.getColumnCount();
				_holder.CreateRow();
				for (int i = 0; i < count; i++) {
					_holder.setmColoumn(c.getColumnName(i), c.getString(i));
				}
				_holder.AddRow();
				c.moveToNext();
			}
		}
		c.close();
		this.close();
		return _holder;
	}

	/**
	 * Pairs cols[i] with values[i], so values needs at least as many entries as cols.
	 */
	public ContentValues getContentValues(String[] cols, String[] values) {

		ContentValues cv = new ContentValues();
		for (int i = 0; i < cols.length; i++) {
			cv.put(cols[i], values[i]);
		}
		return cv;
	}

	/**
	 * The caller must close the returned cursor, and the next getSQDB call closes its database.
	 */
	public Cursor select(String query) throws SQLException {

		return getSQDB().rawQuery(query, null);
	}


	/**
	 * Returns 0 once the update runs, even if no row matched; returns -1 for a null or empty id or
	 * an SQL error.
	 */
	public int setMessageDeliveredStatus(String messageId) {


		getSQDB().rawQuery("SELECT * FROM chat_messages",null).close();
		String s = "SELECT * FROM chat_messages WHERE message_id='"+messageId+"'";

		if(messageId != null && !messageId.equalsIgnoreCase(""))
		{
			String query = "UPDATE chat_messages SET read_receipt_flag=2 " +
					"WHERE message_id=? AND read_receipt_flag=1";
			try {
				getSQDB().execSQL(query, new Object[]{messageId});
				return 0;
			} catch (Exception e)
			{
				return -1;
			}
		}

		return -1;
	}

	public int setMessageReadStatus(String messageId) {

		// Rows already at 3 or still at 0 stay unchanged.
		if(messageId != null && !messageId.equalsIgnoreCase(""))
		{
			String query = "UPDATE chat_messages SET read_receipt_flag=3 " +
					"WHERE message_id=? AND (read_receipt_flag=1 OR read_receipt_flag=2)";
			try {
				getSQDB().execSQL(query, new Object[]{messageId});
				return 0;
			} catch (Exception e)
			{
				return -1;
			}
		}

		return -1;
	}

	public int getTickStatusByMessageId(String messageId)
	{
		DataHolder mDataHolder = new DataHolder();
		mDataHolder =  read("SELECT * FROM chat_messages");

		// sqlEscapeString quotes the id, so an id of abc becomes 'abc'.
		String query = "SELECT * FROM chat_messages WHERE message_id="+DatabaseUtils.sqlEscapeString(String.valueOf(messageId));
		int status = -1;
		mDataHolder = new DataHolder();
		mDataHolder =  read(query);

		// Returns the first matching row's flag, or -1 when nothing matches. Example: a message
		// inserted with flag "1" and then passed to setMessageDeliveredStatus gives 2.
		if(mDataHolder != null && mDataHolder.getmRow().size() > 0)
		{
			// parseInt throws if the stored flag is null or not numeric, and nothing here catches
			// it.
			status = Integer.parseInt(mDataHolder.getmRow().get(0).get("read_receipt_flag"));
		}

		return status;
	}
}
