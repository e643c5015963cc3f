/*
 * Routes relatives book messages by method code. The three pushed text codes make it send request
 * 103 with the saved book version. Any other code whose message holds a list under "object" is
 * written to the table. While it writes, the loading flag is set and the attached listener is told
 * on the main thread before and after; the callbacks then get the changed qids on the writing
 * thread. A cached map of names, keyed by country code and qid, is built once from the table and
 * handed to RelativeBookTable for each update.
 */
package com.pelverel.nvideo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.constant.MessageKeys;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the relatives book in step with the server. A reply that carries a list of relatives
 * (add, delete, edit, import, change, refresh) is written to TableRelativeBook; a pushed notice
 * that the friend list changed asks the server for the changes since the saved book version.
 * The attached screen hears when loading starts and ends; callbacks hear the qids of each
 * change until one of them returns true.
 */
public final class RelativeBookManager {

	private static final String TAG = "RelativeBookManager";

	/** Pushed text messages: a command to all, an MSN update, the friend list updated. */
	private static final int TEXT_UPDATE_FRIEND_LIST = 23;
	private static final int TEXT_MSN_UPDATE = 24;
	private static final int TEXT_SEND_COMMAND_TO_ALL = 25;

	/** Request: the changes of the relatives book since a version. */
	private static final int METHOD_CONTACT_BOOK_CHANGE = 103;

	public interface RelativeBookListener {
		void onBookLoading();

		void onBookRefresh();
	}

	public interface RelativeBookCallback {
		/** Returns true when the callback is done and may be dropped. */
		boolean onQidsUpdated(String[] qids);
	}

	private static RelativeBookManager instance;

	/**
	 * Listener calls are posted to the main looper so that screens can touch their views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<RelativeBookCallback> callbacks = new ArrayList<RelativeBookCallback>();
	private RelativeBookListener listener;
	/**
	 * Set after every applied update and by reset; setNeedReset is the way to clear it.
	 */
	private boolean needReset;
	/** True while a reply is written to the book. */
	private volatile boolean loading;
	/** country_code + qid -> name of every row of the book; null until first needed. */
	private HashMap<String, String> book;

	public static synchronized RelativeBookManager getInstance() {
		if (instance == null) {
			instance = new RelativeBookManager();
		}
		return instance;
	}

	/** The new listener hears the current state at once: loading, or the book as it is. */
	public synchronized void attach(RelativeBookListener listener) {
		this.listener = listener;
		// notifyListener posts a task, so the new listener hears the state only after attach has
		// returned.
		notifyListener(loading);
	}

	public synchronized void detach() {
		listener = null;
	}

	public boolean getNeedReset() {
		return needReset;
	}

	public void setNeedReset(boolean needReset) {
		this.needReset = needReset;
	}

	public synchronized void addCallback(RelativeBookCallback callback) {
		// A null callback, or one already added, is ignored.
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/** The book was cleared: forget the rows held and let the screens load again. */
	public synchronized void reset() {
		book = null;
		needReset = true;
	}

	public synchronized void release() {
		book = null;
		callbacks.clear();
	}

	/** The reply or pushed message of the older background service. */
	public void processRelativeData(ServerMessage message) {
		if (message != null) {
			dispatchRequest(message.getMethod(), message);
		}
	}

	public void dispatchRequest(int code, ServerMessage message) {
		AppLog.debug(TAG, "dispatchRequest() " + code);
		switch (code) {
		case TEXT_UPDATE_FRIEND_LIST:
		case TEXT_MSN_UPDATE:
		case TEXT_SEND_COMMAND_TO_ALL: {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// For example, with saved version 42, request 103 carries 42; nothing is written to
			// the book in this branch.
			params.put(MessageKeys.RELATIVE_BOOK_VERSION, AppState.load().relativeBookVersion);
			ServerMessageDispatcher.sendMessage(METHOD_CONTACT_BOOK_CHANGE, params);
			break;
		}
		default:
			if (message != null) {
				applyRelatives(message);
			}
			break;
		}
	}

	private void applyRelatives(ServerMessage message) {
		Object object = message.get("object");
		// A message without a list under "object" is ignored, and no one is notified.
		if (!(object instanceof List)) {
			return;
		}
		List<Map<String, Object>> relatives = message.getDataAsMapList();
		loading = true;
		// The volatile flag is set before the post, so a listener that attaches on another thread
		// during the write hears loading.
		notifyListener(true);
		// The lock keeps reset and release from dropping or replacing the cached map while
		// RelativeBookTable uses it.
		synchronized (this) {
			RelativeBookTable.updateRelativeBook(relatives, loadBook());
		}
		Object version = message.get(MessageKeys.RELATIVE_BOOK_VERSION);
		// A reply without a numeric version keeps the saved version, so the next pushed notice
		// asks for changes since the old one.
		if (version instanceof Number) {
			AppState.load().relativeBookVersion = ((Number) version).intValue();
			AppState.save();
		}
		needReset = true;
		String[] qids = new String[relatives.size()];
		for (int i = 0; i < qids.length; ++i) {
			// A relative without relative_qid gives the text "null" through String.valueOf.
			qids[i] = String.valueOf(relatives.get(i).get("relative_qid"));
		}
		// loading is cleared before the callbacks run, so a listener that attaches during them
		// hears a refresh.
		loading = false;
		notifyCallbacks(qids);
		notifyListener(false);
	}

	private HashMap<String, String> loadBook() {
		if (book == null) {
			book = new HashMap<String, String>();
			SQLiteDatabase db = DBHelper.getInstance().openDatabase();
			Cursor c = db.query("TableRelativeBook", new String[] {"country_code",
					"relative_qid", "relative_name"}, null, null, null, null, null);
			try {
				while (c.moveToNext()) {
					// The key is the country code followed directly by the qid, with no separator:
					// "86" and "1380012" give "861380012".
					book.put(c.getString(0) + c.getString(1), c.getString(2));
				}
			} finally {
				c.close();
				DBHelper.getInstance().closeDatabase();
			}
		}
		return book;
	}

	private void notifyCallbacks(String[] qids) {
		RelativeBookCallback[] copy;
		synchronized (this) {
			// Callbacks run on a copy outside the lock, so one may add callbacks or call release
			// without a concurrent modification of the list.
			copy = callbacks.toArray(new RelativeBookCallback[callbacks.size()]);
		}
		for (RelativeBookCallback callback : copy) {
			// Each callback gets its own clone, so a callback that changes its array cannot affect
			// the next one.
			if (callback.onQidsUpdated(qids.clone())) {
				synchronized (this) {
					callbacks.remove(callback);
				}
			}
		}
	}

	private void notifyListener(final boolean loading) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The field is read when the task runs, so a listener detached in the meantime is
				// skipped, and one attached in the meantime hears the posted state.
				RelativeBookListener l = listener;
				if (l != null) {
					if (loading) {
						l.onBookLoading();
					} else {
						l.onBookRefresh();
					}
				}
			}
		});
	}
}
