/*
 * Stores and reads per-call detail rows in the CallRecordDetail table, each row tied to a parent
 * record through call_record_id. Methods that touch the table open the shared database through the
 * DBHelper singleton and close it before returning, and writes then notify listeners by table
 * name. Rows written by insertDetail are rebuilt into CallStats by xmlCallStats, and lists come
 * back newest call_time_start first. Deleting a detail asks getLatestDetail whether the parent
 * still has any detail and, if none is left, removes the parent through CallRecordDao.
 */
package com.pelverel.nvideo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class CallRecordDetailDao {

    /**
     * Returns the row id that SQLiteDatabase.insert gives back, which is -1 when the insert fails.
     */
    public static long insertDetail(CallStats callStats) {
        long id = -1;
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        ContentValues dataValues = new ContentValues();
        // Direction goes into state; the other fields go into the columns of their names.
        // xmlCallStats reads them back with the same pairing.
        dataValues.put("call_record_id", callStats.getRecordId());
        dataValues.put("state", callStats.getDirection());
        // Every new detail starts unread, so it shows up in listDetailsByStateAndReaded with
        // readed 0 and in countUnread until markAllRead runs.
        dataValues.put("readed", 0);
        dataValues.put("call_time_start", callStats.getCallStartTime());
        dataValues.put("call_time_end", callStats.getCallEndTime());
        dataValues.put("video_time_start", callStats.getVideoStartTime());
        dataValues.put("video_time_end", callStats.getVideoEndTime());
        
        id = db.insert("CallRecordDetail", null, dataValues);
        DBHelper.getInstance().closeDatabase();
        DBHelper.getInstance().notifyChanged("CallRecordDetail");
        return id;
    }

    public static List<CallStats> listDetailsByStateAndReaded(int state, int readed) {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        List<CallStats> records = new ArrayList<CallStats>();
        // The argument array puts readed before state to match the placeholder order in the where
        // clause, e.g. state 1, readed 0 binds {"0", "1"}; swapping them would query the wrong
        // pair.
        Cursor cursor =
                db.query("CallRecordDetail",
                         null,
                         "readed =? and state =?",
                         new String[] { readed + "", state + "" },
                         null,
                         null,
                         "call_time_start desc",
                         null);

        // No matching rows leave the list empty, never null.
        while (cursor.moveToNext()) {
            CallStats detail = xmlCallStats(cursor);

            records.add(detail);
        }
        cursor.close();
        DBHelper.getInstance().closeDatabase();
        return records;
    }

    /**
     * Resolves the parent through CallRecordDao.queryRecords and lists details of the first record
     * it returns only; when no record matches, an empty list comes back without touching the
     * detail table.
     */
    public static List<CallStats> listDetailsByNumber(String calledPartyNumber, String remoteName) {
        List<CallRecordData> recordDatas = CallRecordDao.queryRecords(calledPartyNumber, false, remoteName);
        if(recordDatas.size() == 0) {
            return new ArrayList<CallStats>();
        }else {
            return listDetailsByRecordId((int)recordDatas.get(0).getRecordId());
        }

    }
    
    /**
     * Only detailId picks the row to delete; recordId, remoteName and number are used only to
     * remove the parent record once it has no details left.
     */
    public static void deleteDetailById(Integer recordId, Integer detailId, String remoteName, String number){
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        // getLatestDetail is called while this method's own open is still active, so its open and
        // close calls run nested inside this pair.
        db.delete("CallRecordDetail", "call_record_detail_id = ?", new String[] { "" + detailId });
        // drop the parent record once its last detail is gone
        CallStats lastestDetail = getLatestDetail(recordId);
        if(lastestDetail == null){
            CallRecordDao.deleteRecord(recordId,  remoteName, number);
        }
        DBHelper.getInstance().closeDatabase();
        DBHelper.getInstance().notifyChanged("CallRecordDetail");
    }

    /**
     * Counts unread details with state 0, but only when the parent of the newest one still exists;
     * e.g. three unread rows whose newest points to a deleted record give 0, not 3.
     */
    public static int countUnread() {
        List<CallStats> calledUnread = CallRecordDetailDao.listDetailsByStateAndReaded(0, 0);
        int count = 0;
        if(!calledUnread.isEmpty()){
            // Looks up the parent record.
            if(CallRecordDao.getById(calledUnread.get(0).getRecordId()) != null){
                count = calledUnread.size();
            }
        }
        return count;
    }
    
    /**
     * Lists every detail of one record, newest call_time_start first; listDetailsByNumber relies
     * on it once the record id is known.
     */
    public static List<CallStats> listDetailsByRecordId(Integer recordId) {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        List<CallStats> records = new ArrayList<CallStats>();
        Cursor cursor =
                db.query("CallRecordDetail",
                         null,
                         "call_record_id =?",
                         new String[] { recordId + "" },
                         null,
                         null,
                         "call_time_start desc",
                         null);

        while (cursor.moveToNext()) {
            CallStats detail = xmlCallStats(cursor);
            records.add(detail);
        }
        cursor.close();
        DBHelper.getInstance().closeDatabase();
        return records;
    }

    public static void markAllRead() {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        ContentValues dataValues = new ContentValues();
        dataValues.put("readed", 1);

        // A null where clause updates every row, whatever its state or record.
        db.update("CallRecordDetail", dataValues, null, null);

        DBHelper.getInstance().closeDatabase();
        DBHelper.getInstance().notifyChanged("CallRecordDetail");

    }

    /**
     * Returns null when the record has no details. Ordering by call_record_detail_id gives the row
     * inserted last, not the one with the latest call start, and only record id, direction and
     * call start are filled in.
     */
    public static CallStats getLatestDetail(Integer recordId) {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        Cursor cursor =
                db.query("CallRecordDetail",
                         null,
                         "call_record_id =?",
                         new String[] { recordId + "" },
                         null,
                         null,
                         "call_record_detail_id desc",
                         null);

        CallStats item = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = new CallStats();
            item.setRecordId(cursor.getLong(cursor.getColumnIndex("call_record_id")));
            item.setDirection(cursor.getInt(cursor.getColumnIndex("state")));
            item.setCallStartTime(cursor.getLong(cursor.getColumnIndex("call_time_start")));
        }
        cursor.close();
        DBHelper.getInstance().closeDatabase();
        return item;
    }

    /**
     * Returns the table name followed by its column list in parentheses, without any CREATE
     * keyword.
     */
    static String createTableSql() {
        String createSql = "CallRecordDetail ("
               + "call_record_detail_id Integer primary key autoincrement, "
               + "call_record_id Integer, "
               + "state Integer(11), "
               + "readed Integer(11), "
               + "call_time_start Long(11), "
               + "call_time_end Long(11), "
               + "video_time_start Long(11), "
               + "video_time_end Long(11)  "
               + ")";
        return createSql;
    }

    /**
     * Maps a full row back to CallStats, call_record_detail_id into detailId and the other
     * columns as insertDetail writes them.
     */
    private static CallStats xmlCallStats(Cursor cursor)
    {
        CallStats detail = new CallStats();
        // The queries pass a null column list, so every column is present and each getColumnIndex
        // lookup finds its column.
        detail.setDetailId(cursor.getLong(cursor.getColumnIndex("call_record_detail_id")));
        detail.setRecordId(cursor.getLong(cursor.getColumnIndex("call_record_id")));
        detail.setDirection(cursor.getInt(cursor.getColumnIndex("state")));
        detail.setCallStartTime(cursor.getLong(cursor.getColumnIndex("call_time_start")));
        detail.setCallEndTime(cursor.getLong(cursor.getColumnIndex("call_time_end")));
        detail.setVideoStartTime(cursor.getLong(cursor.getColumnIndex("video_time_start")));
        detail.setVideoEndTime(cursor.getLong(cursor.getColumnIndex("video_time_end")));
        
        return detail;
    }
}
