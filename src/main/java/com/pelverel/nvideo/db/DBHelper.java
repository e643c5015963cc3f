/*
 * Opens the app's SQLite database through one shared helper and keeps a registry of listeners told
 * when a table's data changes. init must run first: it names the file, builds the singleton and
 * opens both handles, which runs onCreate, onUpgrade or onDowngrade as needed. Creation and
 * upgrade only add the five tables that are missing; downgrade drops them, resets the relative
 * book version, clears files and recreates them. Callers report writes through tableDataChanged,
 * which pushes each change to the live listeners watching that table.
 */
package com.pelverel.nvideo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelverel.nvideo.ListenerForUi;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.kit.FileManager;
import org.fenvavia.ngn.utils.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * The singleton set by init and cleared by close; until init runs, getInstance, getDBWrite and
     * getDBRead all return null.
     */
    private static DBHelper mDBHelper;
    private static SQLiteDatabase mDBForRead;
    private static SQLiteDatabase mDBForWrite;
    /**
     * Raising this number makes the next open call onUpgrade; a file stored at a higher version
     * than this makes it call onDowngrade.
     */
    public static final int DATABASE_VERSION = 37;// 数据库版本
    /**
     * Static and assigned in init before the constructor runs, because the constructor passes it
     * straight to super.
     */
    private static String DATABASE_NAME;
    /**
     * Maps each listener to the table names it gave when it registered; ConcurrentHashMap
     * iterators tolerate the i.remove calls made while looping.
     */
    private final static ConcurrentHashMap<DBTableDataChangedListener, String[]> mTableListeners
            = new ConcurrentHashMap<>();

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "DBHelper() " + DATABASE_VERSION);
    }

    /**
     * Only the first call does any work; later calls, even with another context, are ignored until
     * close resets the singleton. A short name of "abc" gives the file "abc.db".
     */
    public static void init(Context context) {
        if (null == mDBHelper) {
            DATABASE_NAME = ConfigOfApplication.getShortName() + ".db";
            mDBHelper = new DBHelper(context);
            // The first open is where SQLiteOpenHelper runs onCreate, onUpgrade or onDowngrade, so
            // the schema is ready before any handle is handed out.
            mDBForWrite = mDBHelper.getWritableDatabase();
            mDBForRead = mDBHelper.getReadableDatabase();
        }
    }

    public static DBHelper getInstance() {
        return mDBHelper;
    }

    public static SQLiteDatabase getDBWrite() {
        return mDBForWrite;
    }

    public static SQLiteDatabase getDBRead() {
        return mDBForRead;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate()");
        // Each statement uses "if not exists", so running onCreate again leaves tables that
        // already exist, and their rows, untouched.
        db.execSQL(CREATE_TABLE_IF_NOT_EXISTS + TableCallRecord.getTableString() + SEMI_COLON);
        db.execSQL(CREATE_TABLE_IF_NOT_EXISTS + TableCallRecordDetail.getTableString() + SEMI_COLON);
        db.execSQL(CREATE_TABLE_IF_NOT_EXISTS + TableImage.getTableString() + SEMI_COLON);
        db.execSQL(CREATE_TABLE_IF_NOT_EXISTS + TableRelativeBook.getTableString() + SEMI_COLON);
        db.execSQL(CREATE_TABLE_IF_NOT_EXISTS + TableCountryCode.getTableString() + SEMI_COLON);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        // Upgrading only adds tables that are missing; a table that already exists keeps its old
        // columns, since onCreate skips it.
        onCreate(db);
    }

    private void onRefresh(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The names here are literals, not taken from the Table* classes, so they must match the
        // tables onCreate makes; otherwise the old table survives and onCreate then skips it.
        db.execSQL(DROP_TABLE_IF_EXISTS + "CallRecord" + SEMI_COLON);
        db.execSQL(DROP_TABLE_IF_EXISTS + "CallRecordDetail" + SEMI_COLON);
        db.execSQL(DROP_TABLE_IF_EXISTS + "Image" + SEMI_COLON);
        db.execSQL(DROP_TABLE_IF_EXISTS + "TableRelativeBook" + SEMI_COLON);
        db.execSQL(DROP_TABLE_IF_EXISTS + "TableCountryCode" + SEMI_COLON);
        // 刷新数据库后, 把 "版本" 记录至0
        ConfigOfRunning configOfRunning = ConfigOfRunning.load();
        // The relative book data has just been dropped, so its stored version goes back to 0.
        configOfRunning.relativeBookVersion = 0;
        ConfigOfRunning.save(configOfRunning);
        // 清理全部文件
        FileManager.cleanAll();
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade() oldVersion=" + oldVersion + "??newVersion=" + newVersion);
        // Any downgrade wipes all five tables and the app's files rather than migrating them.
        onRefresh(db, oldVersion, newVersion);
    }

    @Override
    public void close() {
        // Listeners are dropped and both handles closed before the singleton is nulled, so a later
        // init opens everything fresh.
        mTableListeners.clear();
        mDBForWrite.close();
        mDBForRead.close();
        mDBHelper = null;
        super.close();
    }

    /**
     * Runs every callback on the caller's thread. A listener that is no longer alive is released
     * and removed instead of notified. One whose tables are {"A","B"} gets a single call for "B";
     * a name listed twice gives two calls, as the inner loop does not break. A null changedTable
     * throws at equals.
     */
    public void tableDataChanged(String changedTable) {
        DBTableDataChangedListener tableListener;
        Iterator<Map.Entry<DBTableDataChangedListener, String[]>> i = mTableListeners
                .entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<DBTableDataChangedListener, String[]> entry = i.next();
            tableListener = entry.getKey();
            if (!tableListener.isAlive()) {// 侦听者对象已经处于不可用(Destroyed
                // etc.),
                tableListener.releaseDirectly();
                i.remove();// 移除侦听者在mTableListeners中的数据
                continue;
            }
            String[] tables = entry.getValue();
            for (int j = 0; j < tables.length; j++) {
                if (changedTable.equals(tables[j])) {
                    tableListener.onDBTableDataChanged(changedTable);
                }
            }
        }
    }

    /**
     * getListeningTables is read only once, in addListener, so changing the list later has no
     * effect until the listener registers again.
     */
    public interface DBTableDataChangedListener extends ListenerForUi {
        String[] getListeningTables();

        void onDBTableDataChanged(String table);
    }

    /**
     * Adding the same instance twice does nothing. Any other registered instance whose class has
     * the same simple name is released and removed, so at most one listener per simple class name
     * remains. Example: a second instance of the same screen replaces the first.
     */
    public void addListener(DBTableDataChangedListener tableListener) {
        boolean exists = false;
        DBTableDataChangedListener tableListenerTmp;
        Iterator<Map.Entry<DBTableDataChangedListener, String[]>> i = mTableListeners
                .entrySet().iterator();
        String listenerName = tableListener.getClass().getSimpleName();
        while (i.hasNext()) {// 先遍历, 再添加
            tableListenerTmp = i.next().getKey();
            if (tableListenerTmp == tableListener) {
                exists = true;
                break;
            } else if (listenerName.equals(tableListenerTmp.getClass().getSimpleName())) {
                tableListenerTmp.releaseDirectly();
                i.remove();
            }
        }
        // The put comes after the scan so that the eviction loop never meets the new listener.
        if (!exists) {
            mTableListeners.put(tableListener, tableListener.getListeningTables());
        }
    }

    /**
     * Unlike the pruning in tableDataChanged and addListener, this removes the entry without
     * calling releaseDirectly.
     */
    public void removeListener(DBTableDataChangedListener tableListener) {
        mTableListeners.remove(tableListener);
    }

    /**
     * Trailing spaces let a table name or definition be appended directly.
     */
    private static final String CREATE_TABLE_IF_NOT_EXISTS = "create table if not exists ";
    private static final String SEMI_COLON = ";";
    private static final String DROP_TABLE_IF_EXISTS = "drop table if exists ";
}
