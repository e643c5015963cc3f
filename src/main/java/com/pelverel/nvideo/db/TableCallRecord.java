/*
 * Keeps at most one row per qid for calls stored through insertCallRecord: a repeated qid rewrites
 * the row found and raises its times count instead of adding a row. Writes go through DBHelper's
 * writable database and are followed by tableDataChanged with the table name, so listeners hear of
 * every insert, update and delete. Reads use the readable database, and read turns each cursor row
 * back into a CallRecord. getTableString gives the part of the create statement that follows the
 * keywords.
 */
package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages call records: one row per contact called or calling, its details in CallRecordDetail.
 */
public final class TableCallRecord {

	public static final String TABLE_NAME = "CallRecord";

	/** The primary key of the table. */
	static final String COLUMN_CALL_RECORD_ID = "call_record_id";
	static final String COLUMN_RELATIVE_NAME = "relative_name";
	static final String COLUMN_RELATIVE_QID = "relative_qid";
	static final String COLUMN_CREATE_TIME = "create_time";
	static final String COLUMN_STATE = "state";
	static final String COLUMN_TIMES = "times";
	static final String COLUMN_FLAGS = "flags";

	private TableCallRecord() {
	}

	/**
	 * Returns the create table SQL, from the table name on.
	 */
	static String getTableString() {
		// SQLite accepts type names such as Long(11) and Varchar(50) without enforcing their
		// lengths.
		return TABLE_NAME + " (" + COLUMN_CALL_RECORD_ID + " Integer primary key autoincrement, "
				+ COLUMN_RELATIVE_NAME + " Varchar(50), " + COLUMN_RELATIVE_QID + " Varchar(50), "
				+ COLUMN_CREATE_TIME + " Long(11), " + COLUMN_STATE + " Integer(11), "
				+ COLUMN_TIMES + " Integer(11), " + COLUMN_FLAGS + " Integer(11) )";
	}

	/**
	 * Inserts the record, or, when the qid already has one, brings that one up to date and counts
	 * the call on it.
	 *
	 * @return the call record id
	 */
	public static long insertCallRecord(CallRecord callRecord) {
		SQLiteDatabase db = DBHelper.getDBWrite();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_RELATIVE_NAME, callRecord.getRelativeName());
		cv.put(COLUMN_RELATIVE_QID, callRecord.getRelativeQid());
		cv.put(COLUMN_CREATE_TIME, callRecord.getCreateTime());
		cv.put(COLUMN_STATE, callRecord.getState());
		cv.put(COLUMN_FLAGS, callRecord.getFlags());
		// When the qid already has rows, the newest one is the row rewritten.
		List<CallRecord> existing = listCallRecord(callRecord.getRelativeQid(), false);
		long id;
		if (existing.isEmpty()) {
			// A qid seen for the first time starts at one call.
			cv.put(COLUMN_TIMES, 1);
			// db.insert gives -1 when the row cannot be inserted, and that value is returned as
			// the id.
			id = db.insert(TABLE_NAME, null, cv);
		} else {
			CallRecord old = existing.get(0);
			id = old.getCallRecordId();
			// Example: a row with times 3 is rewritten with the new name, create time, state and
			// flags and times 4, and it keeps its id.
			cv.put(COLUMN_TIMES, old.getTimes() + 1);
			db.update(TABLE_NAME, cv, COLUMN_CALL_RECORD_ID + " = ?", new String[]{String.valueOf(id)});
		}
		// Listeners are told after either branch, insert or update.
		DBHelper.getInstance().tableDataChanged(TABLE_NAME);
		return id;
	}

	/**
	 * Deletes the record of that id and qid.
	 */
	public static void deleteCallRecord(Integer callRecordId, String qid) {
		// Both the id and the qid must match, so an id with another qid deletes nothing; listeners
		// are notified either way.
		DBHelper.getDBWrite().delete(TABLE_NAME, COLUMN_CALL_RECORD_ID + " = ? AND " + COLUMN_RELATIVE_QID + " = ?",
				new String[]{String.valueOf(callRecordId), qid});
		DBHelper.getInstance().tableDataChanged(TABLE_NAME);
	}

	/**
	 * The records of qid, or of every qid when all is set, newest first.
	 */
	public static List<CallRecord> listCallRecord(String qid, boolean all) {
		// With all set the qid argument is not used at all.
		Cursor cs = all ? DBHelper.getDBRead().query(TABLE_NAME, null, null, null, null, null,
				COLUMN_CREATE_TIME + " desc")
				: DBHelper.getDBRead().query(TABLE_NAME, null, COLUMN_RELATIVE_QID + " = ?",
						new String[]{qid}, null, null, COLUMN_CREATE_TIME + " desc");
		List<CallRecord> list = new ArrayList<CallRecord>();
		while (cs.moveToNext()) {
			list.add(read(cs));
		}
		cs.close();
		return list;
	}

	/**
	 * The record of that id, or null.
	 */
	public static CallRecord getCallRecord(long callRecordId) {
		Cursor cs = DBHelper.getDBRead().query(TABLE_NAME, null, COLUMN_CALL_RECORD_ID + " = ?",
				new String[]{String.valueOf(callRecordId)}, null, null, null);
		// Only the first row is read; the id is the primary key, so there is at most one.
		CallRecord record = cs.moveToFirst() ? read(cs) : null;
		cs.close();
		return record;
	}

	/**
	 * Reads by column name, so the cursor must have selected all columns and already stand on a
	 * row.
	 */
	private static CallRecord read(Cursor cs) {
		CallRecord record = new CallRecord();
		record.setCallRecordId(cs.getLong(cs.getColumnIndex(COLUMN_CALL_RECORD_ID)));
		record.setRelativeName(cs.getString(cs.getColumnIndex(COLUMN_RELATIVE_NAME)));
		record.setRelativeQid(cs.getString(cs.getColumnIndex(COLUMN_RELATIVE_QID)));
		record.setCreateTime(cs.getLong(cs.getColumnIndex(COLUMN_CREATE_TIME)));
		record.setState(cs.getInt(cs.getColumnIndex(COLUMN_STATE)));
		record.setTimes(cs.getInt(cs.getColumnIndex(COLUMN_TIMES)));
		record.setFlags(cs.getInt(cs.getColumnIndex(COLUMN_FLAGS)));
		return record;
	}
}
