/*
 * Caches avatar rows in the Image table keyed by relative_qid, passed around in ContactEntry
 * objects whose fields are reused: name carries relative_qid, phone the avatar URL, email the
 * local address, updatedAt the last modified time, and contactId the row id. saveImage is the
 * upsert entry point, looking up by relative_qid and then either updating or inserting. Each
 * method opens and closes the shared database through DBHelper, and none of them notify listeners.
 */
package com.pelverel.nvideo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class ImageDao {
    
    /**
     * Inserts without checking for an existing relative_qid, so calling it directly can create
     * duplicates; saveImage avoids this by looking up first. Returns the new row id, or -1 when
     * the insert fails.
     */
    public static long insertImage(ContactEntry contactData)
    {
        long id = -1;
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        ContentValues dataValues = new ContentValues();
        dataValues.put("relative_qid", contactData.getName());
        dataValues.put("avatar_url", contactData.getPhone());
        dataValues.put("local_urL_address", contactData.getEmail());
        dataValues.put("last_modified_time", contactData.getUpdatedAt());

        id = db.insert("Image", null, dataValues);
        DBHelper.getInstance().closeDatabase();
        return id;
    }
    
    /**
     * Returns the first row for the qid, or null when none exists; with duplicate rows, which one
     * comes first is up to SQLite.
     */
    public static ContactEntry findByRelativeQid(String relativeQid)
    {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        Cursor cursor = db.query("Image",
                                 null,
                                 "relative_qid =?",
                                 new String[] { relativeQid },
                                 null,
                                 null,
                                 null,
                                 null);
        ContactEntry dataMap = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            dataMap = new ContactEntry();
            dataMap.setName(cursor.getString(cursor.getColumnIndex("relative_qid")));
            dataMap.setContactId(cursor.getInt(cursor.getColumnIndex("image_id")));
            dataMap.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("last_modified_time")));
            dataMap.setPhone(cursor.getString(cursor.getColumnIndex("avatar_url")));
            dataMap.setEmail(cursor.getString(cursor.getColumnIndex("local_urL_address")));
            
        }
        cursor.close();
        DBHelper.getInstance().closeDatabase();
        return dataMap;
    }
    
    /**
     * A row matches only when both the avatar URL and the qid are equal; otherwise null is
     * returned.
     */
    public static ContactEntry findByUrlAndQid(String url, String qid)
    {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        Cursor cursor = db.query("Image",
                                 null,
                                 "avatar_url = ? AND relative_qid = ? ",
                                 new String[] { url , qid},
                                 null,
                                 null,
                                 null,
                                 null);
        ContactEntry dataMap = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            dataMap = new ContactEntry();
            dataMap.setName(cursor.getString(cursor.getColumnIndex("relative_qid")));
            dataMap.setContactId(cursor.getInt(cursor.getColumnIndex("image_id")));
            dataMap.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("last_modified_time")));
            dataMap.setPhone(cursor.getString(cursor.getColumnIndex("avatar_url")));
            dataMap.setEmail(cursor.getString(cursor.getColumnIndex("local_urL_address")));
            
        }
        cursor.close();
        DBHelper.getInstance().closeDatabase();
        return dataMap;
    }

    static String createTableSql() {
        String createSql = "Image ("
               + "image_id Integer primary key autoincrement, "
               + "relative_qid Varchar(255), "
               + "avatar_url Varchar(255), "
               + "local_urL_address Varchar(255), "
               + "last_modified_time Long(11) DEFAULT 0 "
               + ")";
        return createSql;
    }
    
    /**
     * The returned number means different things per branch: updateImage gives the count of rows
     * changed, e.g. 1, while insertImage gives the new row id.
     */
    public static long saveImage(ContactEntry contactData)
    {
        long id;
        ContactEntry existing = null;
        if (contactData != null)
        {
            existing = findByRelativeQid(contactData.getName());
        }
        if (existing != null) {
            id = updateImage(contactData);
        }else {
            id = insertImage(contactData);
        }
        return id;
    }

	public static void clearImages() {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.delete("Image", null, null);
		DBHelper.getInstance().closeDatabase();
	}

	public static void deleteByLocalAddress(String localLoc) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		// With one bound value, IN ( ? ) acts as plain equality, so each call removes rows for one
		// exact address.
		db.delete("Image", "local_urL_address IN ( ? )",
				new String[] { localLoc });
		DBHelper.getInstance().closeDatabase();
	}

	/**
	 * relative_qid is the match key and is never changed; every row sharing it gets the new
	 * values.
	 */
	public static long updateImage(ContactEntry map) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		ContentValues dataValues = new ContentValues();
		dataValues.put("avatar_url", map.getPhone());
		dataValues.put("local_urL_address", map.getEmail());
		dataValues.put("last_modified_time", map.getUpdatedAt());

		// Despite its name, id holds the number of rows updated, 0 when no row has this qid.
		long id = db.update("Image", dataValues,
				"relative_qid = ?",
				new String[] { map.getName() });
		DBHelper.getInstance().closeDatabase();
		return id;
	}

	/**
	 * Deletes every row with the same avatar URL, whatever its qid, then adds one fresh row. The
	 * database is closed before insertImage because insertImage makes its own open and close
	 * calls.
	 */
	public static void replaceByAvatarUrl(ContactEntry map) {
		SQLiteDatabase db = DBHelper.getInstance().openDatabase();
		db.delete("Image", "avatar_url = ? ",
				new String[] { map.getPhone() });
		DBHelper.getInstance().closeDatabase();
		insertImage(map);
	}
    

}
