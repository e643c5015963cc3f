/*
 * Keeps a lookup table of countries keyed by dialling code, loaded in bulk and read back either as
 * a name lookup or as a list of string maps. Each method opens the shared database through
 * DBHelper and closes it before returning. insertCountryCodes writes its whole list in one
 * transaction and then notifies listeners; clearCountryCodes empties the table without notifying.
 * The table has no unique constraint, so loading the same list twice without clearing stores every
 * country twice.
 */
package com.pelverel.nvideo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CountryCodeDao {

    static String createTableSql() {
        String createSql = "TableCountryCode ("
                + "country_code_id Integer primary key autoincrement, "
                + "country_name Varchar(255), "
                + "country_code Varchar(10), "
                + "short_country_name Varchar(255), "
                + "first_letter Varchar(10), "
                + "letters Varchar(255) "
                + ")";
        return createSql;
    }

    /**
     * A null code returns null without opening the database; an unknown code also returns null.
     */
    public static String getCountryName(String countryCode)
    {
        String countryName = null;
        if (countryCode != null) {
            SQLiteDatabase db = DBHelper.getInstance().openDatabase();
            String[] selectionArgs = { countryCode };

            Cursor cursor =
                    db.query("TableCountryCode",
                             null,
                             "country_code = ? ",
                             selectionArgs,
                             null,
                             null,
                             null,
                             null);

            // With no sort order, which of several rows sharing a code is returned is up to
            // SQLite.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
               countryName = cursor.getString(cursor.getColumnIndex("country_name"));  
            }
            cursor.close();
            DBHelper.getInstance().closeDatabase();
            
        }
        return countryName;
    }
    
    /**
     * Each map supplies five keys. country_code goes through String.valueOf, so a number 86 is
     * stored as "86" and a missing key as "null", while the other values are cast to String and a
     * non-String value throws ClassCastException.
     */
    public static void insertCountryCodes(List<Map<String, Object>> areaCodeData)
    {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        ContentValues values = null;
        // All inserts join one transaction, so they are committed together when it ends.
        db.beginTransaction();
        for (Map<String, Object> map : areaCodeData) {
            values = new ContentValues();
            values.put("country_code", String.valueOf(map.get("country_code")));
            values.put("country_name", (String) map.get("country_name"));
            values.put("short_country_name", (String) map.get("short_country_name"));
            values.put("first_letter", (String) map.get("first_letter"));
            values.put("letters", (String) map.get("letters"));

            // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, and
            // that result is ignored here, so such a row is skipped while the others still commit.
            db.insert("TableCountryCode", null, values);
        }
        // Marking the transaction successful before endTransaction is what commits it; without
        // this call endTransaction rolls every insert back.
        db.setTransactionSuccessful();
        db.endTransaction();
        DBHelper.getInstance().closeDatabase();
        DBHelper.getInstance().notifyChanged("TableCountryCode");
    }

    /**
     * Returns one map per row with the same five keys insertCountryCodes reads, in table order
     * since no ORDER BY is given; an empty table gives an empty list.
     */
    public static List<HashMap<String, String>> listCountryCodes() {
        List<HashMap<String, String>> records = null;
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        Cursor cursor =db.query("TableCountryCode", null, null, null, null, null, null, null);
        records = new ArrayList<HashMap<String, String>>();
        while (cursor.moveToNext()) {
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("country_code", cursor.getString(cursor.getColumnIndex("country_code")));
            dataMap.put("country_name", cursor.getString(cursor.getColumnIndex("country_name")));
            dataMap.put("short_country_name", cursor.getString(cursor.getColumnIndex("short_country_name")));
            dataMap.put("letters", cursor.getString(cursor.getColumnIndex("letters")));
            dataMap.put("first_letter", cursor.getString(cursor.getColumnIndex("first_letter")));
            records.add(dataMap);
        }
        cursor.close();
        DBHelper.getInstance().closeDatabase();
        return records;
    }

	public static void clearCountryCodes() {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		// Null where arguments delete every row.
		db.delete("TableCountryCode", null, null);
		DBHelper.getInstance().closeDatabase();
	}
    

}
