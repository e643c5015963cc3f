package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.fenvavia.ngn.utils.Log;

/**
 * Register information.
 */
@Deprecated
public final class TableRegisterInfo {
    /** the table name. */
    static final String TABLE_NAME = "RegisterInfo";
    /** the column of the phone number. */
    static final String COLUMN_PHONE_NUMBER = "phone_number";
    /** the column of tel SIM card serial number. */
    static final String COLUMN_SIM_SN = "sim_sn";
    /** the column of tel SIM card IMSI code. */
    static final String COLUMN_IMSI = "imsi";
    /** the column of last activated time. */
    static final String COLUMN_LAST_ACTIVATED_TIME = "last_activited_time";
    static final String COLUMN_MOBILE_DEPRECATED = "mobile" ;
    
    /**
     * return whether the table exists.
     * @return boolean
     */
    public static boolean hasTable() {
        boolean ret = true;
        Cursor c = null;
        try {
            // The table exists only if this query runs. Any exception, such as "no such table",
            // makes the result false.
            c = DBHelper.getDBRead().query(TABLE_NAME, null, null, null
                    , null, null, null, null);
            ret = true;
        } catch (Exception e) {
            ret = false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.d(TABLE_NAME, "hasTable()=" + ret);
        return ret;
    }
    
    /**
     * drop the register info table.
     */
    public static void dropTable() {
        SQLiteDatabase mDb = DBHelper.getDBWrite();

        // The name is written out here but equals TABLE_NAME. "if exists" makes this a no-op once
        // the table is gone.
        final String dropTable = "drop table if exists RegisterInfo;";
        mDb.execSQL(dropTable);
    }
	
	/**
	 * Get all the register information and store them in the String array , the sequence as follows,
	 * phone number,  sim id,  imsi id,  last activated time.
	 * 
	 * @return the register information, or null if there is none
	 */
	public static String[] getRegisterInfo() {
		// Only the first row is read. If the table is empty, the result is null.
		// DBHelper no longer creates the table (a new database has none until insertRegisterInfo).
		if (!hasTable()) {
			return null;
		}
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		String[] value = null;
		Cursor cs = mDB.query(TABLE_NAME, null, null, null, null, null, null,
				null);

		if (cs.getCount() > 0) {
			cs.moveToFirst();
			// The array has one slot per column, and at least four. Slots 0 to 3 stay null when
			// their column is absent, and any extra slots are never filled.
			value = new String[Math.max(4, cs.getColumnCount())];
			if (-1 != cs.getColumnIndex(COLUMN_PHONE_NUMBER)) {
				value[0] = cs.getString(cs.getColumnIndex(COLUMN_PHONE_NUMBER));
			}
			if (-1 != cs.getColumnIndex(COLUMN_SIM_SN)) {
				value[1] = cs.getString(cs.getColumnIndex(COLUMN_SIM_SN));
			}
			if (-1 != cs.getColumnIndex(COLUMN_IMSI)) {
				value[2] = cs.getString(cs.getColumnIndex(COLUMN_IMSI));
			}
			if (-1 != cs.getColumnIndex(COLUMN_LAST_ACTIVATED_TIME)) {
				value[3] = cs.getString(cs.getColumnIndex(COLUMN_LAST_ACTIVATED_TIME));
			}
		    Log.d(TABLE_NAME, "getRegisterInfo() " + value[0] + ", " + value[1] + ", " + value[2] + ", " + value[3]);
		}
		
		cs.close();
		
		return value;
	}

	/**
	 * Keeps the SIM card of the activated phone number: info holds the phone number, SIM serial
	 * number and IMSI; its register date is "0" (none) until updateUserLastRegisterdate. It
	 * replaces the row held before, so the table keeps one row.
	 */
	public static void insertRegisterInfo(String[] info) {
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		mDB.execSQL("create table if not exists " + TABLE_NAME + " (" + COLUMN_PHONE_NUMBER
				+ " Varchar(32), " + COLUMN_SIM_SN + " Varchar(64), " + COLUMN_IMSI
				+ " Varchar(64), " + COLUMN_LAST_ACTIVATED_TIME + " Varchar(32));");
		ContentValues values = new ContentValues();
		values.put(COLUMN_PHONE_NUMBER, info.length > 0 ? info[0] : null);
		values.put(COLUMN_SIM_SN, info.length > 1 ? info[1] : null);
		values.put(COLUMN_IMSI, info.length > 2 ? info[2] : null);
		values.put(COLUMN_LAST_ACTIVATED_TIME, "0");
		mDB.delete(TABLE_NAME, null, null);
		mDB.insert(TABLE_NAME, null, values);
	}

	/** Stores the last register date of this phone number, in the last activated time column. */
	public static void updateUserLastRegisterdate(String phoneNumber, String date) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_LAST_ACTIVATED_TIME, date);
		DBHelper.getDBWrite().update(TABLE_NAME, values, COLUMN_PHONE_NUMBER + " = ?",
				new String[] {phoneNumber});
	}
}
