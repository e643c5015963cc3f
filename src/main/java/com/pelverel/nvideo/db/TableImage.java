package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Manages image information.
 */
public final class TableImage {
	/** The table name. */
	static final String TABLE_NAME = "Image";
	/** The primary key of the table. */
	static final String COLUMN_IMAGE_ID = "image_id";
	/** image relative Qid. */
	static final String COLUMN_RELATIVE_QID = "relative_qid";
	/** image url. */
	static final String COLUMN_URL = "avatar_url";
	/** image local url address. */
	static final String COLUMN_LOCAL_URL_ADDRESS = "local_urL_address";
	/** image last modified time. */
	static final String COLUMN_LAST_MODIFIED_TIME = "last_modified_time";

	/**
	 * Returns the create table SQL.
	 * 
	 * @return The table create string.
	 */
	static String getTableString() {
	    // define table
	    final StringBuffer sql = new StringBuffer();
	    // Fragment form: the string starts at the table name with no statement keyword.
	    sql.append(TABLE_NAME);
	    sql.append(" (");
	    sql.append(COLUMN_IMAGE_ID);
	    sql.append(" Integer primary key autoincrement, ");
	    sql.append(COLUMN_RELATIVE_QID);
	    sql.append(" Varchar(255), ");
	    sql.append(COLUMN_URL);
	    sql.append(" Varchar(255), ");
	    sql.append(COLUMN_LOCAL_URL_ADDRESS);
	    sql.append(" Varchar(255), ");
	    sql.append(COLUMN_LAST_MODIFIED_TIME);
	    // DEFAULT 0 applies only when an insert leaves the column out. ContentValues holding a
	    // null Long stores an explicit NULL.
	    sql.append(" Long(11) DEFAULT 0");
	    sql.append(" )");
	    return sql.toString();
	}
	
	/**
	 * Insert a Image.
	 * 
	 * @param imageEntity
	 *            A fully loaded Imageinstance.
	 *            
	 * @return new insert image id.
	 */
	public static long insertImage(ImageEntity imageEntity) {

		SQLiteDatabase mDB = DBHelper.getDBWrite();
		ContentValues cv = new ContentValues();
		cv.put(TableImage.COLUMN_RELATIVE_QID, imageEntity.getQid());
		cv.put(TableImage.COLUMN_URL, imageEntity.getUrl());
		cv.put(TableImage.COLUMN_LOCAL_URL_ADDRESS, imageEntity.getLocalUrLAddress());
		cv.put(TableImage.COLUMN_LAST_MODIFIED_TIME, imageEntity.getLastModifiedTime());
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return mDB.insert(TABLE_NAME, null, cv);
	}
	
	/**
	 * Insert or update a image .
	 * if this imageEntity's qid not exit, add new image;
	 * if exit , update.
	 * 
	 * @param imageEntity
	 *            A fully loaded Image instance.
	 */
	public static long insertImageEntity(ImageEntity imageEntity) {
		// An existing row for the qid leads to an update, which returns the number of rows
		// changed. Otherwise the insert returns the new row id, so the two results mean different
		// things.
		if(imageEntity!=null&&getImageBysendId(imageEntity.getQid())!=null){
			return updateImage(imageEntity);
		}else{
			return insertImage(imageEntity);
		}
	}
	
	/**
	 * update a image.
	 * 
	 * @param imageEntity
	 *            A fully loaded Image instance.
	 */
	public static long updateImage(ImageEntity imageEntity) {

		SQLiteDatabase mDB = DBHelper.getDBWrite();
		ContentValues cv = new ContentValues();
		cv.put(TableImage.COLUMN_URL, imageEntity.getUrl());
		cv.put(TableImage.COLUMN_LOCAL_URL_ADDRESS, imageEntity.getLocalUrLAddress());
		cv.put(TableImage.COLUMN_LAST_MODIFIED_TIME, imageEntity.getLastModifiedTime());
		// Every row with this qid is updated; the qid itself is never changed here.
		long imageId = mDB.update(TABLE_NAME, cv, 
						TableImage.COLUMN_RELATIVE_QID + " = ?"
						, new String[]{imageEntity.getQid()});
		return imageId;
	}
	
	/**
	 * get a image.
	 * 
	 * @param qid
	 *            user qid .
	 * @return Image instance.
	 */
	public static ImageEntity getImageBysendId(String qid) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		Cursor cs = mDB.query(TABLE_NAME, null, TableImage.COLUMN_RELATIVE_QID + " =?",
						new String[] {qid}, null, null,
						null,null);
		ImageEntity imageEntity = null;
		// With several rows for one qid, the first one the cursor returns is used.
		if (cs.getCount() > 0) {
			cs.moveToFirst();
			imageEntity = new ImageEntity();
			imageEntity.setQid(cs.getString(cs.getColumnIndex(COLUMN_RELATIVE_QID)));
			imageEntity.setImageId(cs.getInt(cs.getColumnIndex(COLUMN_IMAGE_ID)));
			imageEntity.setLastModifiedTime(cs.getLong(cs.getColumnIndex(COLUMN_LAST_MODIFIED_TIME)));
			imageEntity.setUrl(cs.getString(cs.getColumnIndex(COLUMN_URL)));
			imageEntity.setLocalUrLAddress(cs.getString(cs.getColumnIndex(COLUMN_LOCAL_URL_ADDRESS)));
		} 
		cs.close();
		return imageEntity;
	}
	/**
	 * delete image entries by local url address.
	 * 
	 * @param names   bound as a single argument of the IN clause
	 *            
	 */
	public static void deleteImageFiles(String names){
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		// The whole string is bound as one IN value. For example, "a.png,b.png" matches only an
		// address equal to that full text, so only one address can be removed per call.
		mDB.delete(TABLE_NAME, TableImage.COLUMN_LOCAL_URL_ADDRESS + " IN ( ? )" 
				,
				new String[]{names});
	}
	

	/**
	 * Remove all entries from the data base.
	 * 
	 */
	public static void clearImages() {
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		mDB.delete(TABLE_NAME, null, null);
	}
	/**
	 * check media wether exist .
	 *  
	 * @param imageEntity
	 * @return true if an entry with the same url and last modified time exists
	 */
	public static boolean checkAdvMedia(ImageEntity imageEntity) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		// The time is bound as text. The NUMERIC affinity of the column turns "1700" back into
		// 1700 before comparing.
		Cursor cs = mDB.query(TABLE_NAME, null, TableImage.COLUMN_URL + " = ? AND " +
				TableImage.COLUMN_LAST_MODIFIED_TIME + " = ? "
				, new String[]{imageEntity.getUrl(),imageEntity.getLastModifiedTime().toString()}, null, null,
				null,null);
		boolean result = (cs.getCount() > 0) ? true : false;
		cs.close();
		return result;
	}
	/**
	 * check media wether exist .
	 *  
	 * @param url
	 * @param qid
	 * @return the matching image, or null
	 */
	public static ImageEntity checkAdvMedia(String url,String qid) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		// Returns the first row matching both url and qid, or null when none match.
		Cursor cs = mDB.query(TABLE_NAME, null, TableImage.COLUMN_URL + " = ? AND " +
				TableImage.COLUMN_RELATIVE_QID + " = ? "
				, new String[]{url,qid}, null, null,
				null,null);
		ImageEntity imageEntity = null;
		if (cs.getCount() > 0) {
			cs.moveToFirst();
			imageEntity = new ImageEntity();
			imageEntity.setQid(cs.getString(cs.getColumnIndex(COLUMN_RELATIVE_QID)));
			imageEntity.setImageId(cs.getInt(cs.getColumnIndex(COLUMN_IMAGE_ID)));
			imageEntity.setLastModifiedTime(cs.getLong(cs.getColumnIndex(COLUMN_LAST_MODIFIED_TIME)));
			imageEntity.setUrl(cs.getString(cs.getColumnIndex(COLUMN_URL)));
			imageEntity.setLocalUrLAddress(cs.getString(cs.getColumnIndex(COLUMN_LOCAL_URL_ADDRESS)));
		} 
		cs.close();
		return imageEntity;
	}
	/**
	 * Replace the entries with the same url by this Media.
	 * @param imageEntity
	 */
	
	public static void insertAdvMedia(ImageEntity imageEntity){
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		// Rows with this url are removed whatever their qid. The delete and the insert run as
		// separate statements outside a transaction.
		mDB.delete(TABLE_NAME, TableImage.COLUMN_URL + " = ? ", new String[]{imageEntity.getUrl()});
		insertImage(imageEntity);
	}
}
