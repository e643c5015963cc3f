package com.pelverel.nvideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages call record detail information.
 */
public final class TableCallRecordDetail {

	public static final String TABLE_NAME = "CallRecordDetail";
	
	/** The primary key of the table. */
	static final String COLUMN_CALL_RECORD_TIME_ID = "call_record_detail_id";
	/** Call record id. */
	static final String COLUMN_CALL_RECORD_ID = "call_record_id";
	/** Call state. */
	static final String COLUMN_STATE = "state";
	/** Readed flag, 1 when readed. */
	static final String COLUMN_IS_READED = "readed";
	/** Call time . start*/
	static final String COLUMN_CALL_TIME_START = "call_time_start";
	/** Call time . end*/
	static final String COLUMN_CALL_TIME_END = "call_time_end";
	/** video time . start*/
	static final String COLUMN_VIDEO_TIME_START = "video_time_start";
	/** video time . end*/
	static final String COLUMN_VIDEO_TIME_END = "video_time_end";
	
	
	/**
	 * Returns the create table SQL.
	 * 
	 * @return The table create string.
	 */
	static String getTableString() {
            // define table
            final StringBuffer sql = new StringBuffer();
            // The string starts at the table name with no statement keyword in front, so it is
            // only a fragment that something else must place after one.
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(COLUMN_CALL_RECORD_TIME_ID);
            // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows, so a larger id always
            // means a later insert. The "id desc" orderings below rely on that to put the newest
            // detail first.
            sql.append(" Integer primary key autoincrement, ");
            
            sql.append(COLUMN_CALL_RECORD_ID);
            sql.append(" Integer, ");
        
            sql.append(COLUMN_STATE);
            // The (11) width is ignored by SQLite. "Integer" gives INTEGER affinity, and the
            // "Long" columns below get NUMERIC affinity, which still stores whole numbers as
            // integers.
            sql.append(" Integer(11), ");
            
            sql.append(COLUMN_IS_READED);
            sql.append(" Integer(11), ");
            
            sql.append(COLUMN_CALL_TIME_START);
            sql.append(" Long(11), ");
            
            sql.append(COLUMN_CALL_TIME_END);
            sql.append(" Long(11), ");
            
            sql.append(COLUMN_VIDEO_TIME_START);
            sql.append(" Long(11), ");
            
            sql.append(COLUMN_VIDEO_TIME_END);
            // The last column has no trailing comma, so a new column must go before this one or
            // add the comma here.
            sql.append(" Long(11) ");
            
            sql.append(" )");
            return sql.toString();
    }
	
	/**
	 * delete call record detail .
	 * Deletes the call record too when it has no details left.
	 *
	 * @param callRecordId  call record id
	 * @param callRecordDetailId  call record detail id
	 * @param qid   user qid 
	 */
	public static void deleteCallRecordDetail(Integer callRecordId,Integer callRecordDetailId,String qid) {
		// The detail has to be deleted before the check below. Otherwise the lookup would still
		// find it, and the parent record would never be removed.
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		mDB.delete(TABLE_NAME, COLUMN_CALL_RECORD_TIME_ID + " = ?", 
				new String[]{callRecordDetailId + ""});
		// A null result means no details are left for this call record, so the parent record is
		// deleted for this qid too.
		if(getCallRecordDetail(callRecordId)==null){
			TableCallRecord.deleteCallRecord(callRecordId, qid);
		}
		// Listeners are told once, after both deletes, so they never see a detail whose parent is
		// gone.
		DBHelper.getInstance().tableDataChanged(TABLE_NAME);
	}
	
	/**
	 * Queries the call record details; always returns null.
	 */
	public static CallRecordDetail updateCallRecordDetail() {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		CallRecordDetail callRecordDetail = null;
		Cursor cs = mDB.query(TABLE_NAME, null, null, null, null, null, 
				TableCallRecordDetail.COLUMN_CALL_RECORD_TIME_ID + " desc",null);
		cs.close();
		return callRecordDetail;
	}
	
	
	
	/**
	 * Get the latest call record detail of a call record.
	 */
	public static CallRecordDetail getCallRecordDetail(Integer callRecordId) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		CallRecordDetail callRecordDetail = null;
		// Ordered by detail id descending, so the first row is the most recently inserted detail.
		// Only the record id, state and call start time are filled in.
		Cursor cs = mDB.query(TABLE_NAME, null, COLUMN_CALL_RECORD_ID + " =?", 
				new String[] { callRecordId+""}, null, null, 
				TableCallRecordDetail.COLUMN_CALL_RECORD_TIME_ID + " desc",null);
		// Returns null when the call record has no details.
		if (cs.getCount() > 0) {
			cs.moveToFirst();
			callRecordDetail = new CallRecordDetail();
			callRecordDetail.setCallRecordId(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_RECORD_ID)));
			callRecordDetail.setState(cs.getInt(cs.getColumnIndex(TableCallRecordDetail.COLUMN_STATE)));
			callRecordDetail.setStartCallTime(cs.getLong((cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_TIME_START))));
		} 
		cs.close();
		return callRecordDetail;
	}
	
	/**
	 * Get list call record detail .
	 * 
	 * @param callRecordId , Show all call record detail by  call record Id.
	 * @return list of call records detail.
	 */
	public static List<CallRecordDetail> getCallRecordDetails(Integer callRecordId) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		// Same three fields as getCallRecordDetail; the detail id and end times stay unset. No
		// matches give an empty list.
		Cursor cs = mDB.query(TABLE_NAME, null, 
				COLUMN_CALL_RECORD_ID + " =?", new String[] {callRecordId + ""}, null, null,TableCallRecordDetail.COLUMN_CALL_RECORD_TIME_ID + " desc",null);
		List<CallRecordDetail> list = new ArrayList<CallRecordDetail>();
		while (cs.moveToNext()) {
			CallRecordDetail detail = new CallRecordDetail();
			detail.setCallRecordId(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_RECORD_ID)));
			detail.setState(cs.getInt(cs.getColumnIndex(TableCallRecordDetail.COLUMN_STATE)));
			detail.setStartCallTime(cs.getLong((cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_TIME_START))));		
			list.add(detail);
		}
		cs.close();
		return list;
	}
	
	
	
	/**
	 * Counts the call record details of a call record with the given state.
	 * 
	 * @param callRecordId
	 * @return number of matching call records detail.
	 */
	public static int getCallRecordOfState(Integer callRecordId,Integer state) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		Cursor cs = mDB.query(TABLE_NAME, null, 
				COLUMN_CALL_RECORD_ID + " =? AND " + COLUMN_STATE + " =? ", new String[] { "" + callRecordId,"" + state}, null, null, null,null);
		// The count is the number of rows the cursor holds; every column is loaded just to count
		// them.
		int count = cs.getCount();
		cs.close();
		return count;
	}
	/**
	 * Counts the call record details of a call record with the given state and readed flag.
	 * 
	 * @param callRecordId
	 * @return number of matching call records detail.
	 */
	public static int getCallRecordOfState(Integer callRecordId,Integer state, int readed) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		Cursor cs = mDB.query(TABLE_NAME, null, 
				COLUMN_CALL_RECORD_ID + " =? AND " + COLUMN_STATE + " =? AND " + COLUMN_IS_READED + " =?" , new String[] { "" + callRecordId,"" + state,"" + readed}, null, null, null,null);
		int count = cs.getCount();
		cs.close();
		return count;
	}
	
	/**
	 * Show list of call records detail of the first call record of the user.
	 * 
	 */
	public static List<CallRecordDetail> listCallRecordDetail(String qid) {
		// The order of this list decides which call record counts as "first".
		List<CallRecord> callRecordList = TableCallRecord.listCallRecord(qid, false);
		int callRecordId = 0;
		if(callRecordList.size()==0){
			return new  ArrayList<CallRecordDetail>();
		}else{
			// The cast makes callRecordId an int, which boxes to Integer. That selects the Integer
			// overload instead of calling this String method again. Ids above Integer.MAX_VALUE
			// would be narrowed.
			callRecordId = (int) (callRecordList.get(0).getCallRecordId());
			return listCallRecordDetail(callRecordId);
		}
	}
	
	/**
	 * Show list of call records detail .
	 * 
	 * @param callRecordId , Show all call record detail by  call record Id.
	 * @return list of call records detail.
	 */
	public static List<CallRecordDetail> listCallRecordDetail(Integer callRecordId) {
		SQLiteDatabase mDB = DBHelper.getDBRead();
		List<CallRecordDetail> list = new ArrayList<CallRecordDetail>();
		Cursor cs = mDB.query(TABLE_NAME, null, 
				COLUMN_CALL_RECORD_ID + " =?", new String [] {callRecordId + ""}, null, null, 
				TableCallRecordDetail.COLUMN_CALL_TIME_START + " desc",null);
		while (cs.moveToNext()) {
			CallRecordDetail callRecordDetail = new CallRecordDetail();
			// Unlike getCallRecordDetails, this fills every field, including the detail id and the
			// end and video times.
			callRecordDetail.setCallRecordDetailId(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_RECORD_TIME_ID)));
			callRecordDetail.setCallRecordId(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_RECORD_ID)));
			callRecordDetail.setState(cs.getInt(cs.getColumnIndex(TableCallRecordDetail.COLUMN_STATE)));
			callRecordDetail.setStartCallTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_TIME_START)));
			callRecordDetail.setEndCallTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_TIME_END)));
			callRecordDetail.setStartVideoTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_VIDEO_TIME_START)));
			callRecordDetail.setEndVideoTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_VIDEO_TIME_END)));
			
			list.add(callRecordDetail);
		}
		cs.close();
		return list;
	}

	/**
	 * Lists the call records detail with the given readed flag and state, newest first.
	 *  
	 * @return list of call records detail.
	 */
	public static List<CallRecordDetail> listMissedCallRecordDetailOfNotReaded(int state,int readed){
		SQLiteDatabase mDB = DBHelper.getDBRead();
		List<CallRecordDetail> list = new ArrayList<CallRecordDetail>();
		// The arguments follow the order of the placeholders (readed, then state), which is the
		// reverse of the parameter order.
		Cursor cs = mDB.query(TABLE_NAME, null, 
				TableCallRecordDetail.COLUMN_IS_READED + " =? and " + TableCallRecordDetail.COLUMN_STATE + " =?" , new String [] {readed+"",state+""}, null, null, 
				TableCallRecordDetail.COLUMN_CALL_TIME_START + " desc",null);
		while (cs.moveToNext()) {
			CallRecordDetail callRecordDetail = new CallRecordDetail();
			callRecordDetail.setCallRecordDetailId(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_RECORD_TIME_ID)));
			callRecordDetail.setCallRecordId(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_RECORD_ID)));
			callRecordDetail.setState(cs.getInt(cs.getColumnIndex(TableCallRecordDetail.COLUMN_STATE)));
			callRecordDetail.setStartCallTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_TIME_START)));
			callRecordDetail.setEndCallTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_CALL_TIME_END)));
			callRecordDetail.setStartVideoTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_VIDEO_TIME_START)));
			callRecordDetail.setEndVideoTime(cs.getLong(cs.getColumnIndex(TableCallRecordDetail.COLUMN_VIDEO_TIME_END)));
			list.add(callRecordDetail);
		}
		cs.close();
		return list;
	}

	/**
	 * Counts the unread details with state 0, or 0 when the call record
	 * of the newest one no longer exists.
	 *  
	 * @return number of unread call records detail.
	 */
	public static int getNumOfNoReadedtMissedCallRecalled(){
		// Reads unread details with state 0 from all call records, not just one.
		List<CallRecordDetail> list = listMissedCallRecordDetailOfNotReaded(0,0);
		int callNum = 0;
		if(!list.isEmpty()){
			// Only the parent of the newest matching detail is checked. If it exists, every
			// matching detail is counted; if it is gone, the result is 0 even when other parents
			// exist.
			CallRecord callRecord = TableCallRecord.getCallRecord(list.get(0).getCallRecordId());
			if(callRecord!=null){
				callNum = list.size();
			}
		}
		return callNum;
	}
	
	/**
	 * Insert a call record detail.
	 * 
	 * @param callRecordDetail
	 *            A fully loaded call record detail.
	 * @return  call record detail id.
	 */
	public static long insertCallRecordDetail(CallRecordDetail callRecordDetail) {

		SQLiteDatabase mDB = DBHelper.getDBWrite();
		ContentValues cv = new ContentValues();
		cv.put(TableCallRecordDetail.COLUMN_CALL_RECORD_ID, callRecordDetail.getCallRecordId());
		cv.put(TableCallRecordDetail.COLUMN_STATE, callRecordDetail.getState());
		cv.put(TableCallRecordDetail.COLUMN_CALL_TIME_START, callRecordDetail.getStartCallTime());
		cv.put(TableCallRecordDetail.COLUMN_CALL_TIME_END, callRecordDetail.getEndCallTime());
		cv.put(TableCallRecordDetail.COLUMN_VIDEO_TIME_START, callRecordDetail.getStartVideoTime());
		cv.put(TableCallRecordDetail.COLUMN_VIDEO_TIME_END, callRecordDetail.getEndVideoTime());
		// New details always start unread, whatever the entity holds.
		cv.put(TableCallRecordDetail.COLUMN_IS_READED, 0);
		// SQLiteDatabase.insert returns -1 on failure. Despite the variable name, the value is the
		// new detail's row id.
		long callRecordId = mDB.insert(TABLE_NAME, null, cv);
		DBHelper.getInstance().tableDataChanged(TABLE_NAME);
		return callRecordId;
	}
	
	/**
	 * updateCallRecordDetailAllReaded .
	 * update all rows, make the state is readed (1)
	 *  
	 */
	public static void updateCallRecordDetailAllReaded() {
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		ContentValues cv = new ContentValues();
		cv.put(TableCallRecordDetail.COLUMN_IS_READED, 1);
		// A null where clause marks every detail of every call record as read.
		mDB.update(TABLE_NAME, cv, null, null);
		DBHelper.getInstance().tableDataChanged(TABLE_NAME);
	}
	
	
	/**
	 * Mark the call record details of a call record as readed.
	 *
	 */
	public static void updateCallRecordDetailReaded(Integer callRecordId) {
		SQLiteDatabase mDB = DBHelper.getDBWrite();
		ContentValues cv = new ContentValues();
		cv.put(TableCallRecordDetail.COLUMN_IS_READED, 1);
		// No table change is announced after this update, unlike updateCallRecordDetailAllReaded.
		mDB.update(TABLE_NAME, cv, TableCallRecordDetail.COLUMN_CALL_RECORD_ID + " =?" ,
				new String[] {callRecordId + ""});
		
	}
	
}
