/*
 * Keeps TableRelativeBook rows in step with relative and contact lists supplied as maps, and reads
 * them back as cursors or maps. Each insert and update passes its map through toContentValues,
 * which renames keys to columns and derives order_char and first_letter, taking bit 0x80 of flags
 * into account. Most list-taking methods open the shared database from DBHelper, run their work
 * inside one transaction, close it, then call notifyChanged so listeners reread the table. Rows
 * are matched either by relative_id or by the pair relative_qid and country_code, and in-memory
 * lookups use the key country code concatenated with qid. Deleting a row also removes its avatar
 * and ringtone files unless call records still name that qid.
 */
package com.pelverel.nvideo.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.ToolKit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Semaphore;

@SuppressLint("DefaultLocale")
public final class RelativeBookTable {
	
	/**
	 * A single permit; only addContactBook acquires it, so no other method here waits on it.
	 */
	private static Semaphore lock = new Semaphore(1);
	
	/**
	 * Returns only the table name and column list, with no CREATE keyword, so whoever builds the
	 * statement adds that part. relative_id and relative_qid are each UNIQUE on their own, so one
	 * qid cannot be stored twice even under two country codes.
	 */
	static String getCreateTableSql() {
		String s = "TableRelativeBook ("
					+ "_id Integer PRIMARY KEY autoincrement NOT NULL, "
					+ "relative_id Integer      UNIQUE, "
					+ "relative_name Varchar(255), "
					+ "relative_qid Varchar(255) NOT NULL UNIQUE, "
					+ "relative_type Integer DEFAULT 0, "
					+ "order_char INTEGER, "
					+ "first_letter Varchar(10), "
					+ "initials Varchar(10), "
					+ "letters Varchar(255), "
					+ "flags Integer DEFAULT 0, "		
					+ "relationship_name Varchar(255), "
					+ "remark_name Varchar(255), "		
					+ "avatar BLOB, "
					+ "avatar_path Varchar(255), "
					+ "avatar_modified_time Long(11) DEFAULT 0, "
					+ "ringtone BLOB, "
					+ "ringtone_path Varchar(255), "
					+ "ringtone_modified_time Long(11) DEFAULT 0, "
					+ "common_service_flag Integer DEFAULT 0 ,"
					+ "service_id Long(11) DEFAULT 0," 
					+ "set_intimacy_time Long(11) DEFAULT 0 ," 
					+ "country_code Varchar(10) "
					+ ")";
		return s;
	}	
	
	/**
	 * Copies only keys that are present and non-null, so an update leaves every other column
	 * untouched. The map key avatar_last_modified_time lands in column avatar_modified_time, and
	 * keys with no case here are dropped. Values are cast to the type shown, so a value of another
	 * boxed type throws ClassCastException.
	 */
	private static ContentValues toContentValues(Map<String ,Object> map) {
		ContentValues cv = new ContentValues();
		Object object = map.get("relative_id");
		if (object != null) {
			cv.put("relative_id", (Integer)object);
		}
		object = map.get("relative_name");
		if (object != null) {
			cv.put("relative_name", (String)object);
		}
		// order_char is set whenever first_letter is given, but first_letter itself is written
		// only when flags is in the map too. first_letter must be non-empty or charAt throws.
		object = map.get("first_letter");
		if (object != null) {
			String firstLetter = (String)object;
			char firstChar = firstLetter.charAt(0);
			// '*' sorts as 0x21; any other character keeps its char code, so "B" gives 66.
			cv.put("order_char", '*' ==firstChar ? 0x21 : (int)firstChar);
			object = map.get("flags");
			if (object != null) {
				// With bit 0x80 set, order_char is overwritten with 0x22, first_letter becomes the
				// localized relative_intimacy string and set_intimacy_time records now. Example:
				// flags 0x82 and first_letter "B" store order_char 0x22, not 66.
				if ((0x80 & (Integer)object) == 0x80) {
					cv.put("set_intimacy_time", System.currentTimeMillis());
					cv.put("order_char", (byte)0x22);
					Context context = NVideoContext.getContext();
					Resources resources = context.getResources();
					String intimacyString = resources.getString(ResourceIds2.getStringId("relative_intimacy"));
					cv.put("first_letter", intimacyString);
				} else {
					cv.put("first_letter", firstLetter);
				}
			}
		}
		object = map.get("letters");
		if (object != null) {
			cv.put("letters", (String)object);
		}
		object = map.get("flags");
		if (object != null) {
			cv.put("flags", (Integer)object);
		}
		object = map.get("initials");
		if (object != null) {
			cv.put("initials", (String)object);
		}
		object = map.get("relative_type");
		if (object != null) {
			cv.put("relative_type", (Integer)object);
		}			
		object = map.get("relative_qid");
		if (object != null) {
			cv.put("relative_qid", (String)object);
		}
		object = map.get("relationship_name");
		if (object != null) {
			cv.put("relationship_name", (String)object);
		}
		object = map.get("avatar_last_modified_time");
		if (object != null) {
			cv.put("avatar_modified_time", (Long)object);
		}
		object = map.get("country_code");
		if (object != null) {
			// String.valueOf accepts any value type here, unlike the casts above.
			cv.put("country_code", String.valueOf(object));
		}
		return cv;
	}
	
	/**
	 * Returns a live cursor that the caller must close; the database is not closed here. Rows
	 * lacking first_letter or letters never appear, which includes rows inserted by addContactBook
	 * since it supplies neither. With queryAll false, rows whose flags have bit 2 set are dropped
	 * as well. Sorting by order_char puts the 0x21 and 0x22 rows ahead of letter rows, then
	 * letters orders within each group.
	 */
	public static Cursor queryContacts(boolean queryAll) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query("TableRelativeBook", null, "first_letter NOT NULL  "
				+ "AND letters NOT NULL " + (queryAll ? "" : " AND flags & 2 <> 2"), null, null, null, "order_char, letters");
    	return c;
	}

	public static Cursor queryVisibleContacts() {
		return queryContacts(true);
	}
	
	/**
	 * relative_id is UNIQUE, so at most one row fills the map; with no match an empty map is
	 * returned, and null only when the database cannot be opened. relative_id comes back as a
	 * Long.
	 */
	public static HashMap<String, Object> getRelativeInfo(long relativeId) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		if (db == null) {
			return null;
		}
		HashMap<String, Object> relativeInfo = null;
		Cursor c = db.query("TableRelativeBook", null, "relative_id = ? ", new String[]{
				String.valueOf(relativeId)}, null, null, null);
		relativeInfo = new HashMap<String, Object>();
		while (c.moveToNext()) {
			relativeInfo.put("relative_qid", c.getString(c.getColumnIndex("relative_qid")));
			relativeInfo.put("relative_name", c.getString(c.getColumnIndex("relative_name")));
			relativeInfo.put("relative_type", c.getInt(c.getColumnIndex("relative_type")));
			relativeInfo.put("flags", c.getInt(c.getColumnIndex("flags")));
			relativeInfo.put("relative_id", c.getLong(c.getColumnIndex("relative_id")));
			relativeInfo.put("avatar_last_modified_time", c.getLong(c.getColumnIndex("avatar_modified_time")));
			relativeInfo.put("country_code", c.getString(c.getColumnIndex("country_code")));
		}
		c.close();
		DBHelper.getInstance().closeDatabase();
		return relativeInfo;
	}
	
	/**
	 * Builds a lookup of country code plus qid keys; the values are empty strings and callers only
	 * use containsKey. A null country_code is concatenated as the text null. A null or empty ids
	 * array drops the WHERE clause and loads every row; ids {"5","9"} give "relative_id IN ( ?,? )
	 * ".
	 */
	private static HashMap<String, String> getExistingKeys(String[] ids) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		if (db == null) {
			return null;
		}
		HashMap<String, String> map = null;
		boolean isNotEmtpy = (ids == null ? false : (ids.length > 0));
		StringBuffer placeholders = null;
		if (isNotEmtpy) {
			placeholders = new StringBuffer();
			for (int i = 0; i < ids.length; ++i) {
				// the number of the place holder should be the same with the number of the ids.
				placeholders.append('?').append(',');
			}
			// Removes the trailing comma left by the loop.
			placeholders.deleteCharAt(placeholders.length() - 1);
		}
		// if isNotEmpty is false, we will get all the record in the TableRelativeBook
		Cursor c = db.query("TableRelativeBook", null, isNotEmtpy ? ("relative_id IN ( " + placeholders + " ) ") : null, 
				isNotEmtpy ? ids : null, null, null, null);
		map = new HashMap<String, String>();
		while (c.moveToNext()) {
			String relativeQid = c.getString(c.getColumnIndex("relative_qid"));
			String countryCode = c.getString(c.getColumnIndex("country_code"));
			map.put(countryCode + relativeQid, "");
		}
		c.close();
		DBHelper.getInstance().closeDatabase();
		return map;
	}
	
	/**
	 * Only the avatar_modified_time column changes, through the key mapping in toContentValues.
	 */
	public static void updateAvatarTime(long id, long avatarLastModifiedTime) {
		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("avatar_last_modified_time", avatarLastModifiedTime);
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.update("TableRelativeBook", toContentValues(vals), "relative_id = ? ", new String[]{String.valueOf(id)});
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged("TableRelativeBook");
	}
	
	/**
	 * toContentValues writes first_letter only when flags is present, so the row's current flags
	 * are read and passed back unchanged. If bit 0x80 is set, the rename also replaces
	 * first_letter with the intimacy string and resets set_intimacy_time.
	 */
	public static void updateRelativeName(long id, String nickName/*relative_name*/, 
			String letters, String initialsLetters, String firstLetters) {
		HashMap<String, Object> vals = new HashMap<String, Object>();
		vals.put("relative_name", nickName);
		vals.put("letters", letters);
		vals.put("first_letter", firstLetters);
		vals.put("initials", initialsLetters);
		// If no row has this id, info is empty, flags is null and first_letter is not written.
		HashMap<String, Object> info = getRelativeInfo(id);
		vals.put("flags", info.get("flags"));
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.update("TableRelativeBook", toContentValues(vals), "relative_id = ? "
				, new String[]{String.valueOf(id)});
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged("TableRelativeBook");
	}
	
	/**
	 * Exceptions are printed and swallowed, so one failing row does not end the caller's loop or
	 * its transaction.
	 */
	private static void insertRelative(SQLiteDatabase db, Map<String, Object> vals){
		try {
			db.insert("TableRelativeBook", null, toContentValues(vals));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null qid is ignored; otherwise the row goes, and its files too when no call records refer
	 * to it.
	 */
	public static void deleteRelative(String qid, String countryCode) {
		if (qid != null) {
			deleteRelativeAndFiles(qid, countryCode);
		}
	}

	/**
	 * Inserts each contact entry not already stored, using the map key as relative_qid, the value
	 * as relative_name and flags 2. The batch runs in one transaction while holding lock, so two
	 * addContactBook calls never interleave their existence checks and inserts.
	 */
	public static void addContactBook(HashMap<String, String> contacts) {
		if (contacts == null || contacts.size() == 0) {
			return;
		}
		AppLog.debug("TableRelativeBook", "addContactBook() " + contacts.size());
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();		
		try {
			lock.acquire();
			db.beginTransaction();
			AppLog.debug("TableRelativeBook", "addContactBook() beginTransaction");

			Iterator<Entry<String, String>> entryIterator = contacts.entrySet().iterator();
			
			HashMap<String, Object> vals = new HashMap<String, Object>();
			vals.put("flags", 2);
			Entry<String, String> entry = null;
			String qidWithCountryCode = null;
			
			// ids is null, so keys of every stored row are loaded.
			HashMap<String, String> existingKeys = getExistingKeys(null);
			
			while (entryIterator.hasNext()) {
				entry = entryIterator.next();
				qidWithCountryCode = entry.getKey();
				if (existingKeys.containsKey(qidWithCountryCode)) {
					continue;
				}
				vals.put("relative_qid", qidWithCountryCode);
				vals.put("relative_name", entry.getValue());
				db.insert("TableRelativeBook", null, toContentValues(vals));
				// Clearing and resetting flags after each insert keeps fields from one entry out
				// of the next row.
				vals.clear();
				vals.put("flags", 2);
			}
			db.setTransactionSuccessful();
			AppLog.debug("TableRelativeBook", "addContactBook() endTransaction");
			db.endTransaction();
			DBHelper.getInstance().notifyChanged("TableRelativeBook");
		} catch (Exception e) {
			e.printStackTrace();
			if (db.inTransaction()) {
				db.endTransaction();
			}
		} finally {
			DBHelper.getInstance().closeDatabase();
			lock.release();
		}
	}

	/**
	 * Inserts relatives whose country code plus qid key is not already stored. existingQids only
	 * covers rows whose relative_id is among these relatives, so a stored row with the same qid
	 * under another relative_id is not seen. Each map needs Integer flags and relative_type, or
	 * unboxing throws NullPointerException.
	 */
	public static void addRelatives(List<Map<String, Object>> relatives) {
		if (relatives == null || relatives.size() == 0) {
			return;
		}
		AppLog.debug("TableRelativeBook", "addRelatives() " + relatives.size() 
				+ ", " + String.valueOf(relatives.get(0).getClass()));
		
		// copy to a list
		List<Map<String, Object>> contactBookTemp = new ArrayList<Map<String, Object>>();
        contactBookTemp.addAll(relatives);
		
		// To get the ids, which is used to check out the ids are already existed or not.
		int length = relatives.size();
		String[] ids = new String[length];
		for (int i = 0; i < length; ++i) {
			ids[i] = String.valueOf(relatives.get(i).get("relative_id"));
		}
		
		HashMap<String, String> existingQids = getExistingKeys(ids);
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		if (db == null) {
			return;
		}
		db.beginTransaction();
		AppLog.debug("TableRelativeBook", "addRelatives() beginTransaction");
		
		Map<String, Object> vals = null;
		String qid = null;
		String countryCode = null;
		for(int i = 0; i < relatives.size(); ++i) {
			vals = relatives.get(i);
			qid = (String)vals.get("relative_qid");
			// String.valueOf yields "null" for a missing code, the same text getExistingKeys
			// produces when it concatenates a null country_code, so the keys still line up.
			countryCode = String.valueOf(vals.get("country_code"));
			if (existingQids.containsKey(countryCode + qid)) {
				continue;
			}
			int flags = (Integer)vals.get("flags");
			int relativeType = (Integer)vals.get("relative_type");
			// When the key returned by ToolKit.trimLastCharacter for this qid, flags and type is
			// already stored, that row and its files are deleted before the new row is inserted.
			String keyQid = ToolKit.trimLastCharacter(qid, flags, relativeType);
			if (existingQids != null) {
				if (existingQids.containsKey(countryCode + keyQid)) {
					deleteRelative(keyQid, countryCode);
				}
			}
			insertRelative(db, vals);
		}
		AppLog.debug("TableRelativeBook", "addRelatives() endTransaction");
		db.setTransactionSuccessful();
		db.endTransaction();
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged("TableRelativeBook");
	}

	/**
	 * Applies change records to the table and mirrors them in contacts, keyed by country code plus
	 * qid; contacts must be non-null and is modified in place.
	 */
	public static void updateRelativeBook(List<Map<String, Object>> relatives, HashMap<String, String> contacts) {
		if (relatives == null || relatives.size() == 0) {
			return;
		}
		AppLog.debug("TableRelativeBook", "updateRelativeBook() count=" + relatives.size());
	
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.beginTransaction();
		AppLog.debug("TableRelativeBook", "updateRelativeBook() beginTransaction");

		Map<String, Object> vals = null;
		Integer changeType = null;
		String qid = null;
		String qidWithCountryCode = null;
		String countryCode = null;
		for (int i = 0; i < relatives.size(); ++i) {
       		vals = relatives.get(i);
       		qid = (String)vals.get("relative_qid");
       		changeType = (Integer)vals.get("change_type");
       		countryCode = String.valueOf(vals.get("country_code"));
       		// A missing change_type counts as 1. Types 1 and 3 update the row when contacts
       		// already holds the key, and otherwise insert it and store relative_nickname in
       		// contacts; type 2 deletes the row and drops the key; any other value is skipped.
       		switch (changeType == null ? 1 : changeType) {
       		case 1:
       		case 3:
       			qidWithCountryCode = countryCode + qid;
       			if (contacts.get(qidWithCountryCode) != null) {
       				updateRelativeByQid(vals);
          			break;
       			}
       			insertRelative(db, vals);
       			contacts.put(qidWithCountryCode, (String)vals.get("relative_nickname"));
       			break;
       		case 2:
       			deleteRelative(qid, countryCode);
       			contacts.remove(countryCode + qid);
       			break;
       		}        			
		}
		db.setTransactionSuccessful();
		AppLog.debug("TableRelativeBook", "updateRelativeBook() endTransaction");
		db.endTransaction();
		DBHelper db1 = DBHelper.getInstance();
		db1.closeDatabase();
		db1.notifyChanged("TableRelativeBook");
	}

	/**
	 * Merges a contact list. Entries already in localQids, or whose key equals
	 * ToolKit.getCountryCode() plus ShareState.relativeQid, are skipped. Entries carrying
	 * ContactFlags.CONTACT update the existing row; the rest are inserted and recorded in
	 * localQids, so a later duplicate in the same list is skipped.
	 */
	public static void updateContactBook(List<Map<String, Object>> relatives,
			HashMap<String, String> contacts, HashMap<String, String> localQids) {
		if (relatives == null || relatives.size() == 0) {
			return;
		}
		AppLog.debug("TableRelativeBook", "updateContactBook() count=" + relatives.size());
		
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.beginTransaction();
		AppLog.debug("TableRelativeBook", "updateContactBook() beginTransaction");

		Map<String, Object> vals = null;
		String qid = null;
		String countryCode = null;
		String qidWithCountryCode = null;
		for (int i = 0; i < relatives.size(); ++i) {
			vals = relatives.get(i);
			qid = (String)vals.get("relative_qid");			
			countryCode = String.valueOf(vals.get("country_code"));
			qidWithCountryCode = countryCode + qid;
			Integer relativeType = (Integer)vals.get("relative_type");
			if (localQids.get(qidWithCountryCode) != null || qidWithCountryCode
					.equals(ToolKit.getCountryCode() + ShareState.relativeQid)) {
				continue;
			}
 			if (RecordInfo.hasFlag(ContactFlags.CONTACT, ((Integer)vals.get("flags")))) {
 				updateRelativeByQid(vals);
 			}
 			else {
 				String pureQid = ToolKit.trimLastCharacter(qid, 2, -1);
 				// When ToolKit.isZeroKey accepts the qid, the row stored under the trimmed qid and
 				// this country code is removed before the insert.
 				if (ToolKit.isZeroKey(qid)) {
 					deleteRelative(pureQid, countryCode);
 				}
				// The nickname comes from ToolKit.formatNumberForCountry, given the contacts name
				// found under the trimmed qid.
				String nickname = ToolKit.formatNumberForCountry(qid, contacts.get(pureQid), 
						2, countryCode, relativeType);
				vals.put("relative_nickname", nickname);
				insertRelative(db, vals);
 				localQids.put(qidWithCountryCode, nickname);
 			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		DBHelper db1 = DBHelper.getInstance();
		db1.closeDatabase();
		AppLog.debug("TableRelativeBook", "updateContactBook() endTransaction");
		db1.notifyChanged("TableRelativeBook");
	}
	
	public static void deleteCommunityServiceBook(List<Map<String, Object>> relatives) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.beginTransaction();
		AppLog.debug("TableRelativeBook", "addRelativeBookOfCommunityService() beginTransaction");

		// Matches flags equal to exactly 32, not rows that merely have that bit: a row with flags
		// 34 stays.
		db.delete("TableRelativeBook", "flags = ? ", new String[]{"32"});
		db.setTransactionSuccessful();
		db.endTransaction();
		DBHelper.getInstance().closeDatabase();
		AppLog.debug("TableRelativeBook", "addRelativeBookOfCommunityService() endTransaction");

		DBHelper.getInstance().notifyChanged("TableRelativeBook");
	}
	
	/**
	 * Updates the row matching relative_qid and country_code with whatever keys vals carries. It
	 * begins no transaction of its own; modifyRelatives calls it between beginTransaction and
	 * endTransaction.
	 */
	private static void updateRelativeByQid(Map<String, Object> vals) {
		if (vals == null || vals.size() == 0) {
			return;
		}
		String qid = (String)vals.get("relative_qid");
		String countryCode = String.valueOf(vals.get("country_code"));
		DBHelper dbHelper = DBHelper.getInstance();
		SQLiteDatabase db = dbHelper.openDatabase();
		db.update("TableRelativeBook", toContentValues(vals), "relative_qid = ? AND country_code = ? ", new String[]{qid, countryCode});
	}
	
	public static boolean hasRelative(String qid, String countryCode) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query("TableRelativeBook", null
				, "relative_qid = ? AND country_code = ? ", new String[]{qid, countryCode}, null, null, null);
		boolean result = c.getCount() > 0;
		c.close();
		DBHelper.getInstance().closeDatabase();
		return result;
	}
	
	/**
	 * relative_qid is UNIQUE, so at most one row fills the map; with no match the map stays empty.
	 * The keys match those of getRelativeInfo.
	 */
	public static HashMap<String, Object> getRelativeByQid(String qid, String countryCode) {
		HashMap<String, Object> relativeInfo = null;
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query("TableRelativeBook", null
				, "relative_qid = ? AND country_code = ? ", new String[]{qid, countryCode}, null, null, null);
		relativeInfo = new HashMap<String, Object>();
		while (c.moveToNext()) {
			relativeInfo.put("relative_qid", c.getString(c.getColumnIndex("relative_qid")));
			relativeInfo.put("relative_name", c.getString(c.getColumnIndex("relative_name")));
			relativeInfo.put("relative_type", c.getInt(c.getColumnIndex("relative_type")));
			relativeInfo.put("flags", c.getInt(c.getColumnIndex("flags")));
			relativeInfo.put("relative_id", c.getLong(c.getColumnIndex("relative_id")));
			relativeInfo.put("avatar_last_modified_time", c.getLong(c.getColumnIndex("avatar_modified_time")));
			relativeInfo.put("country_code", c.getString(c.getColumnIndex("country_code")));
		}
		c.close();
		return relativeInfo;
	}
	
	/**
	 * Besides deleting every row, resets RelativeBookManager and zeroes and saves
	 * relativeBookVersion in AppState, so all three are reset together.
	 */
	public static void clearAll() {
		DBHelper dbHelper = DBHelper.getInstance();
		SQLiteDatabase writableDatabase = dbHelper.openDatabase();
	    writableDatabase.beginTransaction();
		writableDatabase.delete("TableRelativeBook", null, null);
		writableDatabase.setTransactionSuccessful();
		writableDatabase.endTransaction();
	    DBHelper.getInstance().closeDatabase();
	    RelativeBookManager.getInstance().reset();
	    dbHelper.notifyChanged("TableRelativeBook");
	    AppState.load().relativeBookVersion = 0;
	    AppState.save();
	}
	
	/**
	 * All updates share one transaction and commit together once setTransactionSuccessful is
	 * reached.
	 */
	public static void modifyRelatives(List<Map<String, Object>> relatives) {
		if (relatives == null || relatives.size() == 0) {
			return;
		}
		
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		if (db == null) {
			return;
		}
		db.beginTransaction();
		AppLog.debug("TableRelativeBook", "modifyRelatives() beginTransaction");

        for (int i = 0; i < relatives.size(); i++) {
        	updateRelativeByQid(relatives.get(i));
        }
        
		db.setTransactionSuccessful();
		AppLog.debug("TableRelativeBook", "modifyRelatives() endTransaction");
		db.endTransaction();
		DBHelper.getInstance().closeDatabase();
		DBHelper.getInstance().notifyChanged("TableRelativeBook");
	}

	/**
	 * Fetches rows whose qid is the prefix followed by 0, 1, 2 or 6, all under one country code.
	 * Example: prefix "123" and code "cc" give four OR'd (relative_qid = ? AND country_code = ? )
	 * groups with parameters "1230","cc","1231","cc","1232","cc","1236","cc". Returns an empty
	 * list when nothing matches.
	 */
	public static List<HashMap<String, Object>> getRelativesByQidPrefix(String qidPrefix, String countryCode) {
		String[] qidPrefixs = {qidPrefix + "0", qidPrefix + "1", qidPrefix + "2", qidPrefix + "6",};
		
		int qidPrefixCount = qidPrefixs.length;
		StringBuilder whereClause = new StringBuilder();
		String[] paramArray = new String[qidPrefixCount * 2];
		
		// each condition takes two arguments: the qid and the country code
		for (int i = 0; i < qidPrefixCount; ++i) {
			if (i > 0) {
				whereClause.append(" OR ");
			}
			whereClause.append("(relative_qid = ? AND country_code = ? )");
			paramArray[i * 2] = qidPrefixs[i];
			paramArray[i * 2 + 1] = countryCode;
		}
		
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		Cursor c = db.query("TableRelativeBook", null, whereClause.toString(), paramArray, null, null, null);
		List<HashMap<String, Object>> relatives = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> relativeInfo = null;
		while (c.moveToNext()) {
			relativeInfo = new HashMap<String, Object>();
			relativeInfo.put("relative_qid", c.getString(c.getColumnIndex("relative_qid")));
			relativeInfo.put("relative_name", c.getString(c.getColumnIndex("relative_name")));
			relativeInfo.put("relative_type", c.getInt(c.getColumnIndex("relative_type")));
			relativeInfo.put("flags", c.getInt(c.getColumnIndex("flags")));
			relativeInfo.put("relative_id", c.getLong(c.getColumnIndex("relative_id")));
			relativeInfo.put("avatar_last_modified_time", c.getLong(c.getColumnIndex("avatar_modified_time")));
			relativeInfo.put("country_code", c.getString(c.getColumnIndex("country_code")));
			relatives.add(relativeInfo);
		}
		c.close();
		DBHelper.getInstance().closeDatabase();
		return relatives;
	}
	
	public static void deleteRelatives(List<Map<String, Object>> relatives) {
		if (relatives == null || relatives.isEmpty()) {
			return;
		}
		for (Map<String, Object> vals : relatives) {
			// String.valueOf turns a missing qid into "null", so deleteRelative's null check
			// passes and the delete is tried with that text.
			RelativeBookTable.deleteRelative(String.valueOf(vals.get("relative_qid")), String.valueOf(vals.get("country_code")));
		}
	}
	
	/**
	 * The row delete commits in its own transaction, and listeners are notified before file
	 * cleanup starts.
	 */
	private static void deleteRelativeAndFiles(String qid, String countryCode) {
		if (qid == null) {
			return;
		}
		DBHelper dbHelper = DBHelper.getInstance();
		SQLiteDatabase db = dbHelper.openDatabase();
		if (db == null) {
			return;
		}
		db.beginTransaction();
		db.delete("TableRelativeBook", "relative_qid = ? AND country_code = ?", new String[]{qid, countryCode});
		db.setTransactionSuccessful();
		db.endTransaction();
		dbHelper.notifyChanged("TableRelativeBook");
		
		// keep the files while call records still refer to this qid
		if (!CallRecordDao.queryRecords(qid, false, countryCode).isEmpty()) {
			return;
		}
		
		// The avatar file name depends only on qid, not on the country code.
		File avatar = FileUtils.getImageFile(FileUtils.avatarName(qid));
		if (avatar.exists()) {
			avatar.delete();
		}

		// listFiles returns null when the directory is missing or unreadable, hence the check.
		// Every file accepted by the PrefixFileFilter built from ringtoneName(qid, "") is deleted.
		File[] ringtones = FileUtils.getMusicsDir().listFiles(
				new FileUtils.PrefixFileFilter(FileUtils.ringtoneName(qid, "")));
		if (ringtones != null) {
			for (int i = 0; i < ringtones.length; ++i) {
				ringtones[i].delete();
			}
		}
	}
}
