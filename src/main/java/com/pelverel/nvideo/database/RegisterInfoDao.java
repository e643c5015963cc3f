package com.pelverel.nvideo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverel.nvideo.util.AppLog;

/**
 * 用户注册的信息
 */
@Deprecated
public final class RegisterInfoDao {


    /**
     * Removes the RegisterInfo table; "if exists" makes a repeated call harmless.
     */
    public static void dropTable() {
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        String sql = "drop table if exists RegisterInfo;";
        db.execSQL(sql);
        DBHelper.getInstance().closeDatabase();
    }

    /**
     * 判断数据库表 RegisterInfo 是否存在
     * 
     * @return 查询失败时为 false
     */
    public static boolean hasTable2() {
        // Starts true. Only a failing query sets it to false, so any query exception counts as a
        // missing table.
        boolean hasTable = true;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getInstance().openDatabase();
            cursor = db.query("RegisterInfo", null, null, null, null, null, null, null);
        } catch (Exception e) {
            // miss table
            hasTable = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Pairs the openDatabase above, also when the query failed.
            DBHelper.getInstance().closeDatabase();
        }
        AppLog.debug("RegisterInfo", "hasTable()=" + hasTable);
        return hasTable;
    }

    
    /**
     * 得到注册信息（第一行数据）。
     * 
     * @return 返回一个字符串数组 {手机号码，SIM串号，IMSI，上次激活时间}，无数据时为 null
     */
    public static String[] getRegisterInfo2() {
        // do query
        SQLiteDatabase db = DBHelper.getInstance().openDatabase();
        // A missing table makes this query throw; hasTable2 reports whether it exists.
        Cursor cursor =db.query("RegisterInfo", null, null, null, null, null, null, null);
            
        // process
        String[] simInfoAry = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Sized by the table's column count, but never below four. Slots 0 to 3 hold phone number,
            // SIM serial, IMSI and last activation time, and stay null for any absent column.
            simInfoAry = new String[Math.max(4, cursor.getColumnCount())];
            // getColumnIndex returns -1 for an absent column, so tables lacking some of these
            // columns still load.
            if (-1 != cursor.getColumnIndex("phone_number")) {
                simInfoAry[0] = cursor.getString(cursor.getColumnIndex("phone_number"));
            }
            if (-1 != cursor.getColumnIndex("sim_sn")) {
                simInfoAry[1] = cursor.getString(cursor.getColumnIndex("sim_sn"));
            }
            if (-1 != cursor.getColumnIndex("imsi")) {
                simInfoAry[2] = cursor.getString(cursor.getColumnIndex("imsi"));
            }
            if (-1 != cursor.getColumnIndex("last_activited_time")) {
                simInfoAry[3] = cursor.getString(cursor.getColumnIndex("last_activited_time"));
            }
            AppLog.debug("RegisterInfo", "getRegisterInfo() "+simInfoAry[0]+", "+simInfoAry[1]+", "
                    + "" + simInfoAry[2] + ", " + simInfoAry[3]);
        }
        // always close db
        cursor.close();
        DBHelper.getInstance().closeDatabase();
        // return results
        return simInfoAry;
    }
    

}
