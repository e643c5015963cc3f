/*
 * Owns the app's SQLite database through a lazily created singleton helper. The helper builds
 * tables from the DAO classes' create statements, migrates them step by step on upgrade, and drops
 * and rebuilds them on downgrade. Callers share one writable connection through openDatabase and
 * closeDatabase, which count holders so the connection closes only after the last release. A
 * static observer registry maps each observer to its watched string keys. notifyChanged calls each
 * active observer whose keys contain the changed key and prunes inactive ones.
 */
package com.pelverel.nvideo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.StatusSource;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 帮助类，对数据库进行一些操作，比如创建，打开，关闭等。
 * 
 */
public final class DBHelper extends SQLiteOpenHelper {
	public interface DbObserver extends StatusSource {
		void onChanged(String key);

		/**
		 * The returned array is stored as given when the observer is registered. Registering the
		 * same instance again returns early and does not call this a second time.
		 */
		String[] getWatchedKeys();
	}

	private static DBHelper instance;
	private SQLiteDatabase database;
	/**
	 * Only the transitions from 0 to 1 and from 1 to 0 open and close the connection.
	 */
	private AtomicInteger openCount = new AtomicInteger();

	private static final ConcurrentHashMap<DbObserver, String[]> observers = new ConcurrentHashMap<DbObserver, String[]>();

	/**
	 * Schema version 43. SQLiteOpenHelper calls onUpgrade when an existing database has a lower
	 * version, and onDowngrade when it has a higher one.
	 */
	public DBHelper(Context context) {
		super(context, AppConfig.getAppShortName() + ".com.pelverel.nvideo.db",
				null, 43);
		AppLog.debug("DBHelper", "DBHelper() 43");
	}

	/**
	 * Creates the singleton on demand from NVideoContext's context, so an explicit initialize call
	 * is optional once that context exists. Without that context, this throws
	 * IllegalStateException.
	 */
	public static synchronized DBHelper getInstance() {
		if (instance == null) {
			if (NVideoContext.getContext() == null) {
				throw new IllegalStateException(DBHelper.class.getSimpleName()
						+ " is not initialized, call initializeInstance(..) method first.");
			} else {
				initialize(NVideoContext.getContext());
			}
		}

		return instance;
	}

	/**
	 * Any later call, even with another context, keeps the existing instance.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
	}

	// Derives relative_type from the last character of relative_qid for records still marked -1
	private void fixRelativeTypes(SQLiteDatabase db) {
		// Collects every qid and closes the cursor before any update runs. An empty qid makes
		// substring throw, and a null qid throws NullPointerException.
		ArrayList<String> unknows = new ArrayList<String>();
		Cursor cursor = db.query("CallRecord", new String[] { "relative_qid" },
				String.format("%s = ? and %s = ?", "flags", "relative_type"),
				new String[] { "0", "-1" }, null, null, null);

		if (cursor != null) {
			final int nameIndex = cursor.getColumnIndex("relative_qid");

			while (cursor.moveToNext()) {
				unknows.add(cursor.getString(nameIndex));
			}

			cursor.close();
		}

		for (String qid : unknows) {
			// Uses the last character as the type; for example, qid "100253" gives "3", which is
			// written into the integer column.
			String type = qid.substring(qid.length() - 1);

			ContentValues values = new ContentValues();
			values.put("relative_type", type);
			// Matches on relative_qid alone, so every row with that qid is updated, including rows
			// whose flags value is not 0.
			db.update("CallRecord", values, "relative_qid = ? ",
					new String[] { qid });
		}
	}

	private void dropAllTables(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Only these six tables are dropped. The system message and icon tables keep their data,
		// because onCreate's if-not-exists statements leave existing tables alone.
		db.execSQL("drop table if exists CallRecord;");
		db.execSQL("drop table if exists CallRecordDetail;");
		db.execSQL("drop table if exists Image;");
		db.execSQL("drop table if exists TableRelativeBook;");
		db.execSQL("drop table if exists TableCountryCode;");
		db.execSQL("drop table if exists TableHistoryCity;");

		AppState.load().relativeBookVersion = 0;
		AppState.save();

		FileUtils.clearAllCaches();

		onCreate(db);
	}

	private boolean hasColumn(SQLiteDatabase db, String tableName,
			String columnName) {
		Cursor cursor = db.rawQuery(
				String.format("PRAGMA table_info(%s);", tableName), null);
		boolean found = false;

		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex("name");

			while (cursor.moveToNext()) {
				if (columnName.equalsIgnoreCase(cursor.getString(columnIndex))) {
					found = true;
					break;
				}
			}

			cursor.close();
		}

		return found;
	}

	/**
	 * Keeps at most one observer per simple class name. The same instance is a no-op, while an
	 * instance of a class with an equal simple name, even from another package, is stopped and
	 * removed before the new one is added.
	 */
	public void registerObserver(DbObserver observer) {
		Iterator<?> iter = observers.entrySet().iterator();

		// drop a previously registered observer of the same class
		String className = observer.getClass().getSimpleName();
		DbObserver exist;

		while (iter.hasNext()) {
			Map.Entry<DbObserver, String[]> entry = (Map.Entry<DbObserver, String[]>) iter
					.next();

			exist = entry.getKey();

			if (exist == observer) {
				return;
			} else if (className.equals(exist.getClass().getSimpleName())) {
				exist.stop();
				iter.remove();
			}
		}

		observers.put(observer, observer.getWatchedKeys());
	}

	/**
	 * The entry set's iterator allows removal while looping. The key must not be null, and an
	 * observer that lists a key twice gets onChanged twice.
	 */
	public void notifyChanged(String key) {
		Iterator<?> iter = observers.entrySet().iterator();
		Map.Entry<DbObserver, String[]> entry;
		DbObserver observer;

		while (iter.hasNext()) {
			entry = (Map.Entry<DbObserver, String[]>) iter.next();

			observer = entry.getKey();

			// Inactive observers are stopped and removed only here, when the next notification
			// arrives.
			if (!observer.isActive()) {
				observer.stop();
				iter.remove();
				continue;
			}

			String[] keys = entry.getValue();

			for (int i = 0; i < keys.length; i++) {
				if (key.equals(keys[i])) {
					observer.onChanged(key);
				}
			}
		}
	}

	/**
	 * Each call must be matched by one closeDatabase call. Only the first holder opens the
	 * writable database; later holders get the same object.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = getWritableDatabase();
		}

		return database;
	}

	public void unregisterObserver(DbObserver observer) {
		observers.remove(observer);
	}

	public synchronized void closeDatabase() {
		// Each holder must release the count exactly once per openDatabase call.
		if (openCount.decrementAndGet() == 0) {
			database.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        AppLog.debug("DBHelper", "onCreate()");

		db.execSQL("create table if not exists " + CallRecordDao.getCreateSql()
				+ ";");
		db.execSQL("create table if not exists "
				+ CallRecordDetailDao.createTableSql() + ";");
		db.execSQL("create table if not exists " + ImageDao.createTableSql()
				+ ";");
		db.execSQL("create table if not exists "
				+ RelativeBookTable.getCreateTableSql() + ";");
		db.execSQL("create table if not exists "
				+ CountryCodeDao.createTableSql() + ";");
		db.execSQL("create table if not exists "
				+ HistoryCityDao.createTableSql() + ";");
		db.execSQL("create table if not exists "
				+ SystemMessageTable.getCreateTableSql() + ";");

		// The icon table is created only when that service company setting is active.
		if (AppConfig.isServiceCompany("YTONG")) {
			db.execSQL("create table if not exists "
					+ IconDao.getCreateTableSql() + ";");
		}
	}

	/**
	 * Any downgrade drops the listed tables and rebuilds them empty instead of migrating
	 * backwards.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLog.debug("DBHelper", "onDowngrade() oldVersion=" + oldVersion + "??newVersion=" + newVersion);

		dropAllTables(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLog.debug("DBHelper", "onUpgrade() oldVersion=" + oldVersion
				+ ", newVersion=" + newVersion);

		if (newVersion > oldVersion) {
			// A version-37 database gets relative_type with default -1, and fixRelativeTypes then
			// fills it in. Setting oldVersion to 38 lets the later steps run as they would for
			// version 38.
			if (oldVersion == 37) {
				if (!hasColumn(db, "CallRecord", "relative_type")) {
					db.execSQL(String.format(
							"alter table %s add %s integer default %d;",
							"CallRecord", "relative_type", -1));
					fixRelativeTypes(db);
				}

				oldVersion = 38;
			}

			if (oldVersion <= 39) {
				db.execSQL("create table if not exists "
						+ HistoryCityDao.createTableSql() + ";");
			}

			// This step is not keyed on a version, so the column is added during any upgrade where
			// it is missing.
			if (!hasColumn(db, "TableRelativeBook", "set_intimacy_time")) {
				db.execSQL(String
						.format("alter table %s add %s integer default %d;",
								"TableRelativeBook", "set_intimacy_time", 0));
			}
			
			// For example, upgrading from 40 skips the version-37 and version-39 steps but runs
			// this step and the ones after it.
			if (oldVersion <= 41) {
				db.execSQL("create table if not exists "
						+ SystemMessageTable.getCreateTableSql() + ";");
			}
			
			// With the target fixed at 43, oldVersion is at most 42 here, so this block and the
			// next always run. hasColumn keeps them from adding a column twice.
			if (oldVersion <= 42) {
				if (!hasColumn(db, "TableRelativeBook", "country_code")) {
					db.execSQL(String
							.format("alter table %s add %s varchar(10) default %s;",
									"TableRelativeBook", "country_code", "+86"));
				}
				
				if (!hasColumn(db, "CallRecord", "country_code")) {
					db.execSQL(String
							.format("alter table %s add %s varchar(10) default %s;",
									"CallRecord", "country_code", "+86"));
				}
			}
			
			if (oldVersion <= 43) {
				if (AppConfig.isServiceCompany("YTONG")) {
					db.execSQL("create table if not exists "
							+ IconDao.getCreateTableSql() + ";");
				}
			}
		}
	}
}
