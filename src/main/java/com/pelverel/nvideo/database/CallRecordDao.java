/*
 * Writes and reads the CallRecord rows. Each public method opens the shared database through
 * DBHelper, runs its statements and closes it again, and after changes it notifies DBHelper's
 * observers of the table. A peer is found by qid and country code, so save updates the existing
 * row instead of adding a duplicate. Reads map every row to a CallRecordData through fromCursor,
 * and lists come with the latest changed record first.
 */
package com.pelverel.nvideo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the CallRecord table: one row for each peer (qid and country code), whose
 * calls are the CallRecordDetail rows pointing to it. A CallRecordData carries the qid as its
 * display name, the relative's name as its peer number, the flags as its duration, the relative
 * type as its type and the country code as its note. Every method opens the shared database
 * through DBHelper and closes it again.
 */
public final class CallRecordDao {

	private static final String TABLE = "CallRecord";

	private CallRecordDao() {
	}

	/** The table name and column list, without the CREATE TABLE keywords. */
	static String getCreateSql() {
		// Callers prepend the CREATE TABLE keywords; modified_time defaults to 0 but toValues
		// always sets it.
		return TABLE + " ("
				+ "call_record_id Integer primary key autoincrement, "
				+ "relative_qid Varchar(255), "
				+ "relative_name Varchar(255), "
				+ "flags Integer DEFAULT 0, "
				+ "relative_type Integer DEFAULT 0, "
				+ "country_code Varchar(10), "
				+ "modified_time Long(11) DEFAULT 0"
				+ ")";
	}

	private static ContentValues toValues(CallRecordData data) {
		ContentValues values = new ContentValues();
		values.put("relative_qid", data.getQid());
		values.put("relative_name", data.getName());
		values.put("flags", data.getFlags());
		values.put("relative_type", data.getType());
		values.put("country_code", data.getCountryCode());
		// Every save stamps the current time, which moves the record to the top of queryAll.
		values.put("modified_time", System.currentTimeMillis());
		return values;
	}

	/**
	 * Returns -1 when no row matches. The caller must hold the database open, and the cursor is
	 * closed even if reading throws.
	 */
	private static long findId(SQLiteDatabase db, String qid, String countryCode) {
		Cursor c = db.query(TABLE, new String[] {"call_record_id"},
				"relative_qid = ? AND country_code = ?", new String[] {qid, countryCode},
				null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the record of this peer: the row of the same qid and country code gets the new name,
	 * flags and type, or a new row is inserted. Returns the row id, -1 when the insert fails.
	 */
	public static long save(CallRecordData data) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		long id = findId(db, data.getQid(), String.valueOf(data.getCountryCode()));
		if (id == -1) {
			id = db.insert(TABLE, null, toValues(data));
		} else {
			db.update(TABLE, toValues(data), "call_record_id = ?",
					new String[] {String.valueOf(id)});
		}
		DBHelper.getInstance().closeDatabase();
		// Observers are told after every save, even when the update changed no column value.
		DBHelper.getInstance().notifyChanged(TABLE);
		return id;
	}

	/** The id of the record of this peer, inserting the record when there is none yet. */
	public static long getOrCreateId(CallRecordData data) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		long id = findId(db, data.getQid(), String.valueOf(data.getCountryCode()));
		// The database is closed before save is called, since save opens and closes it on its own.
		DBHelper.getInstance().closeDatabase();
		return id != -1 ? id : save(data);
	}

	/** The record with this id, or null. */
	public static CallRecordData getById(long id) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query(TABLE, null, "call_record_id = ?",
				new String[] {String.valueOf(id)}, null, null, null);
		CallRecordData data = c.moveToFirst() ? fromCursor(c) : null;
		c.close();
		DBHelper.getInstance().closeDatabase();
		return data;
	}

	/**
	 * The records of this qid and country code; with byPrefix, those of every qid that starts
	 * with qid (all terminals of one phone number).
	 */
	public static List<CallRecordData> queryRecords(String qid, boolean byPrefix, String countryCode) {
		// For example, qid "138001" with byPrefix matches "1380012" and "1380016". The || appends
		// the wildcard inside SQL, so the argument stays a plain bound value. A % or _ inside the
		// qid still acts as a wildcard.
		String selection = byPrefix ? "relative_qid LIKE ? || '%' AND country_code = ?"
				: "relative_qid = ? AND country_code = ?";
		return query(selection, new String[] {qid, countryCode});
	}

	/** Every record, the latest changed first. */
	public static List<CallRecordData> queryAll() {
		return query(null, null);
	}

	private static List<CallRecordData> query(String selection, String[] args) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		List<CallRecordData> records = new ArrayList<CallRecordData>();
		Cursor c = db.query(TABLE, null, selection, args, null, null,
				"modified_time desc, call_record_id desc");
		while (c.moveToNext()) {
			records.add(fromCursor(c));
		}
		c.close();
		DBHelper.getInstance().closeDatabase();
		return records;
	}

	public static boolean exists(String qid, String countryCode) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		boolean found = findId(db, qid, countryCode) != -1;
		DBHelper.getInstance().closeDatabase();
		return found;
	}

	/** Renames the records of this peer (after the relative was renamed). */
	public static void updateName(String qid, String name, String countryCode) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		values.put("relative_name", name);
		int rows = db.update(TABLE, values, "relative_qid = ? AND country_code = ?",
				new String[] {qid, countryCode});
		DBHelper.getInstance().closeDatabase();
		// Unlike save, this notifies observers only when at least one row was renamed.
		if (rows > 0) {
			DBHelper.getInstance().notifyChanged(TABLE);
		}
	}

	/** Deletes the record and its call details. qid and countryCode name the peer it was for. */
	public static void deleteRecord(Integer id, String qid, String countryCode) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		String[] args = new String[] {String.valueOf(id)};
		// The detail rows are deleted first, so none is left pointing at the record.
		db.delete("CallRecordDetail", "call_record_id = ?", args);
		db.delete(TABLE, "call_record_id = ?", args);
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged(TABLE);
	}

	public static void clearAll() {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		// This follows the same order as deleteRecord: details first, then the records.
		db.delete("CallRecordDetail", null, null);
		db.delete(TABLE, null, null);
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged(TABLE);
	}

	private static CallRecordData fromCursor(Cursor c) {
		CallRecordData data = new CallRecordData();
		// getColumnIndex depends on a cursor over every column (a null projection), as query and
		// getById use; the single-column cursor of findId would not work here.
		data.setRecordId(c.getLong(c.getColumnIndex("call_record_id")));
		data.setQid(c.getString(c.getColumnIndex("relative_qid")));
		data.setName(c.getString(c.getColumnIndex("relative_name")));
		data.setFlags(c.getInt(c.getColumnIndex("flags")));
		data.setType(c.getInt(c.getColumnIndex("relative_type")));
		data.setCountryCode(c.getString(c.getColumnIndex("country_code")));
		data.setTimestamp(c.getLong(c.getColumnIndex("modified_time")));
		return data;
	}
}
