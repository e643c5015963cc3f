/*
 * Stores system messages in TableSystemMsg keyed by system_message_id, keeping read and deleted
 * state as the strings "0" and "1". Inserting, listing and counting each first purge rows whose
 * invalid date lies before the current time. deleteMessages only marks rows deleted and read, so
 * they leave the listing and the unread count while the rows stay; clearMessages removes every
 * row. insertSystemMessages, markMessagesRead and deleteMessages call notifyChanged;
 * markMessageRead and clearMessages do not.
 */
package com.pelverel.nvideo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SystemMessageTable {
	static String getCreateTableSql() {
		String s = "TableSystemMsg ("
					+ "system_message_table_id Integer primary key autoincrement, "
					+ "system_message_id Long(11) UNIQUE, "
					+ "system_message_title Varchar(255), "
					+ "system_message_publish_date Long(11) DEFAULT 0, "
					+ "system_message_invalid_date Long(11) DEFAULT 0,"
					+ "is_readed Varchar(10),"
					+ "is_deleted Varchar(10) "
					+ ")";
		return s;
	}
	/**
	 * Ids already stored are skipped, checked one by one with existsMessage, so resending a batch
	 * inserts nothing new. The id is parsed from its string form, so Long, Integer or numeric
	 * String values work; both dates must be Long. A missing invalid date is stored as NULL, and
	 * NULL compared with now is never true, so such a message is never purged.
	 */
	public static void insertSystemMessages(List<Map<String, Object>> list) {
		deleteExpiredMessages();
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.beginTransaction();
		Map<String, Object> record = null;
		for (int i = 0; i < list.size(); ++i) {
			record = list.get(i);
			long id = Long.parseLong(record.get("system_message_id") + "");
			if (existsMessage(id)) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("system_message_id", id);
			values.put("system_message_title", (String)record.get("system_message_title"));
			values.put("system_message_publish_date", (Long)record.get("system_message_publish_date"));
			values.put("system_message_invalid_date", (Long)record.get("system_message_invalid_date"));
			values.put("is_readed", "0");
			values.put("is_deleted", "0");
			db.insert("TableSystemMsg", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged("TableSystemMsg");
	}
	public static void markMessageRead(Map<String, Object> record) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		values.put("is_readed", "1");
		db.update("TableSystemMsg", values, "system_message_id = ? ", new String[]{record.get("system_message_id") + ""});
		DBHelper.getInstance().closeDatabase();
	}
	/**
	 * moveToFirst succeeds only when a matching row exists.
	 */
	private static boolean existsMessage(long id) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query("TableSystemMsg", null, "system_message_id = ?", new String[]{id + ""}, null, null, null, null);
		boolean b = false;
		if (c != null && c.moveToFirst()) {
			b = true;
		}
		if (c != null) {
			c.close();
		}
		DBHelper.getInstance().closeDatabase();
		return b;
	}
	/**
	 * Newest publish date first; the read flag comes back under the key type as "0" or "1".
	 */
	public static List<Map<String, Object>> queryUndeletedMessages() {
		deleteExpiredMessages();
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query("TableSystemMsg", null, "is_deleted = ?", new String[]{"0"}, null, null, "system_message_publish_date desc", null);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while (c.moveToNext()) {
			Map<String, Object> record = new HashMap<String, Object>();
			record.put("system_message_id", c.getLong(c.getColumnIndex("system_message_id")));
			record.put("system_message_title", c.getString(c.getColumnIndex("system_message_title")));
			record.put("system_message_publish_date", c.getLong(c.getColumnIndex("system_message_publish_date")));
			record.put("type", c.getString(c.getColumnIndex("is_readed")));
			list.add(record);
		}
		c.close();
		DBHelper.getInstance().closeDatabase();
		return list;
	}
	public static void markMessagesRead(List<Map<String, Object>> list) {//将list中所有记录标记为已读
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.beginTransaction();
		Map<String, Object> record = null;
		for (int i = 0; i < list.size(); ++i) {
			record = list.get(i);
			ContentValues values = new ContentValues();
			values.put("is_readed", "1");
			db.update("TableSystemMsg", values, "system_message_id = ? ", new String[]{record.get("system_message_id") + ""});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged("TableSystemMsg");
	}
	/**
	 * Counts is_readed "0" without checking is_deleted; deleteMessages also sets is_readed to "1",
	 * so soft-deleted messages are not counted.
	 */
	public static int countUnreadMessages() {
		deleteExpiredMessages();
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query("TableSystemMsg", null, "is_readed = ? ", new String[]{"0"}, null, null, null, null);
		int count = c.getCount();
		c.close();
		DBHelper.getInstance().closeDatabase();
		return count;
	}
	/**
	 * ids must be non-null; each becomes text for one placeholder, so three ids give
	 * "system_message_id IN ( ?,?,? ) ".
	 */
	public static void deleteMessages(List<?> ids) {
		if (ids.isEmpty()) {
			return;
		}
		String[] values = new String[ids.size()];
		for (int i = 0; i < ids.size(); ++i) {
			values[i] = String.valueOf(ids.get(i));
		}

		StringBuffer placeholders = new StringBuffer();
		for (int i = 0; i < values.length; ++i) {
			placeholders.append('?').append(',');
		}
		placeholders.deleteCharAt(placeholders.length() - 1);
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		ContentValues values2 = new ContentValues();
		values2.put("is_deleted", "1");
		values2.put("is_readed", "1");
		db.update("TableSystemMsg", values2, "system_message_id IN ( " + placeholders + " ) ", values);
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged("TableSystemMsg");
	}
	public static void clearMessages() {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.delete("TableSystemMsg", null, null);
		DBHelper.getInstance().closeDatabase();
	}
	private static void deleteExpiredMessages() {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		// Example: a row with invalid date 1000 is removed by the first call made once the clock
		// is past 1000 ms.
		db.delete("TableSystemMsg", "system_message_invalid_date < ? ", new String[]{System.currentTimeMillis() + ""});
		DBHelper.getInstance().closeDatabase();
	}
}
