/*
 * Keeps a table of country entries, each held as five text fields, and moves them in and out as
 * HashMaps keyed by the column-name constants. Rows come in through insertCountryCodes and go out
 * through getCountryCodes, getCountryName looks up one name by code, and clear empties the table.
 * Every method works on the database DBHelper gives, so the table made from getTableString must
 * exist before any of them runs.
 */
package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages country code information.
 */
public final class TableCountryCode {

    /**
     * Public, while the column names stay package-private.
     */
    public static final String TABLE_NAME = "TableCountryCode";

    /** The primary key of the table. */
    static final String COLUMN_COUNTRY_CODE_ID = "country_code_id";
    /**
     * These column names are also the HashMap keys in insertCountryCodes and getCountryCodes, so
     * callers must use the same constants as map keys.
     */
    static final String COLUMN_COUNTRY_CODE = "country_code";
    static final String COLUMN_COUNTRY_NAME = "country_name";
    static final String COLUMN_SHORT_COUNTRY_NAME = "short_country_name";
    static final String COLUMN_FIRST_LETTER = "first_letter";
    static final String COLUMN_LETTERS = "letters";

    /**
     * Returns the create table SQL.
     * 
     * @return The table create string.
     */
    static String getTableString() {
            // define table
            final StringBuffer sql = new StringBuffer();
            // The text starts with the table name and carries no CREATE TABLE prefix.
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(COLUMN_COUNTRY_CODE_ID);
            sql.append(" Integer primary key autoincrement, ");

            // The column order here differs from the constants above; that is harmless because
            // every read and write finds a column by its name.
            sql.append(COLUMN_COUNTRY_NAME);
            sql.append(" Varchar(255), ");
            
            sql.append(COLUMN_COUNTRY_CODE);
            sql.append(" Varchar(10), ");

            sql.append(COLUMN_SHORT_COUNTRY_NAME);
            sql.append(" Varchar(255), ");

            sql.append(COLUMN_FIRST_LETTER);
            sql.append(" Varchar(10), ");
            
            sql.append(COLUMN_LETTERS);
            sql.append(" Varchar(255)");
            
            sql.append( " )");
            return sql.toString();
    }
    
    /**
     * A key missing from a map gives null and is stored as NULL. A repeated map adds a second row,
     * since no column is unique.
     */
    public static void insertCountryCodes(List<HashMap<String, String>> infos) {
        SQLiteDatabase mDB = DBHelper.getDBWrite();
        // One transaction covers the whole list, so a long list is written in a single commit
        // rather than one commit per row.
        mDB.beginTransaction();
        for(HashMap<String, String> info : infos) {
            ContentValues cv = new ContentValues();
            cv.put(TableCountryCode.COLUMN_COUNTRY_CODE, info.get(TableCountryCode.COLUMN_COUNTRY_CODE));
            cv.put(TableCountryCode.COLUMN_COUNTRY_NAME, info.get(TableCountryCode.COLUMN_COUNTRY_NAME));
            cv.put(TableCountryCode.COLUMN_SHORT_COUNTRY_NAME, info.get(TableCountryCode.COLUMN_SHORT_COUNTRY_NAME));            
            cv.put(TableCountryCode.COLUMN_FIRST_LETTER, info.get(TableCountryCode.COLUMN_FIRST_LETTER));
            cv.put(TableCountryCode.COLUMN_LETTERS, info.get(TableCountryCode.COLUMN_LETTERS));
            mDB.insert(TABLE_NAME, null, cv);
        }
        // Without this mark, endTransaction would roll back every insert of the loop.
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
        // Listeners are told only once, after the whole list has been committed.
        DBHelper.getInstance().tableDataChanged(TABLE_NAME);
    }
    
    /**
     * No ORDER BY is given, so the row order is left to SQLite. Each map holds five keys; the id
     * column is not copied.
     */
    public static List<HashMap<String, String>> getCountryCodes() {
        SQLiteDatabase mDB = DBHelper.getDBRead();
        Cursor cursor = mDB.query(TABLE_NAME, null, null, null, null, null, null, null);
        List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
        while(cursor.moveToNext()) {
            HashMap<String, String> countryCodeInfo = new HashMap<String, String>();
            countryCodeInfo.put(TableCountryCode.COLUMN_COUNTRY_CODE, cursor.getString(cursor.getColumnIndex(TableCountryCode.COLUMN_COUNTRY_CODE)));
            countryCodeInfo.put(TableCountryCode.COLUMN_COUNTRY_NAME, cursor.getString(cursor.getColumnIndex(TableCountryCode.COLUMN_COUNTRY_NAME)));
            countryCodeInfo.put(TableCountryCode.COLUMN_SHORT_COUNTRY_NAME, cursor.getString(cursor.getColumnIndex(TableCountryCode.COLUMN_SHORT_COUNTRY_NAME)));
            countryCodeInfo.put(TableCountryCode.COLUMN_LETTERS, cursor.getString(cursor.getColumnIndex(TableCountryCode.COLUMN_LETTERS)));
            countryCodeInfo.put(TableCountryCode.COLUMN_FIRST_LETTER, cursor.getString(cursor.getColumnIndex(TableCountryCode.COLUMN_FIRST_LETTER)));
            list.add(countryCodeInfo);
        }
        
        cursor.close();
        return list;
    }
    
    /**
     * A null code returns null without a query. No row also gives null. When several rows share
     * the code, the first row the cursor returns wins.
     */
    public static String getCountryName(String countryCode) {
        String countryName = null;
        if (countryCode != null) {
            SQLiteDatabase mDB = DBHelper.getDBRead();
            Cursor cursor = mDB.query(TABLE_NAME, null, TableCountryCode.COLUMN_COUNTRY_CODE + " = ? ", new String[]{countryCode}, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                countryName = cursor.getString(cursor.getColumnIndex(TableCountryCode.COLUMN_COUNTRY_NAME));
            }

            cursor.close();
        }
        return countryName;
    }
    
    /**
     * Deletes every row. Because the id column is AUTOINCREMENT, later inserts continue after the
     * highest id used before.
     */
    public static void clear() {
        SQLiteDatabase mDB = DBHelper.getDBWrite();
        mDB.delete(TABLE_NAME, null, null);
    }
}
