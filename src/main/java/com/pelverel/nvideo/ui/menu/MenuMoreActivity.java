/*
 * Settings screen with five title tabs, where focus decides which cached sub-fragment fills the
 * content area. A custom focus searcher sends focus coming back into the title bar to the tab
 * currently marked selected. A key listener on the system-message tab sets a flag that keeps that
 * tab selected while focus crosses the user-center tab. Server responses are broadcast to every
 * fragment created so far, and the unread-message badge is recounted on resume and on
 * system-message table changes.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.more.AboutUsFragment;
import com.pelverel.nvideo.ui.more.AccountInfoFragment;
import com.pelverel.nvideo.ui.more.DownloadAppFragment;
import com.pelverel.nvideo.ui.more.MenuMoreSubFragment;
import com.pelverel.nvideo.ui.more.QuestionListFragment;
import com.pelverel.nvideo.ui.more.SystemMsgFragment;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.PercentRelativeLayout;
import com.pelverel.nvideo.ui.widget.ViewPicker;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MenuMoreActivity extends AbstractStandardActivity implements
		View.OnFocusChangeListener, DBHelper.DbObserver {
    
	/**
	 * Lazy cache indexed by fragment number: 0 account, 1 questions, 2 download, 3 about, 4 system
	 * messages. This order differs from titleIds.
	 */
	private MenuMoreSubFragment[] fragments = new MenuMoreSubFragment[5];
	/**
	 * Stays -1 until the first tab gains focus, and onKeyDown checks it before indexing fragments.
	 */
	private int currentIndex = -1;

	private static final int[] titleIds = new int[] {
		R.id.menu_more_title_user_center,
		R.id.menu_more_title_system_msg,
		R.id.menu_more_title_help,
		R.id.menu_more_title_download,
		R.id.menu_more_title_about
	};

	private boolean justActivated;
	
	private void selectTitle(int titleId) {
		for (int id : titleIds) {
			findViewById(id).setSelected(id == titleId);
		}
	}

	private void showFragment(int index) {
		// Refocusing the tab already shown does not replace the fragment again.
		if (currentIndex == index)
			return;
		currentIndex = index;

		// create Fragment from cache
		MenuMoreSubFragment fragment = fragments[index];

		if (null == fragment) {
			switch (index) {
			case 0:
				fragment = new AccountInfoFragment();
				break;
			case 1:
				fragment = new QuestionListFragment();
				break;
			case 2:
				fragment = new DownloadAppFragment();
				break;
			case 3:
				fragment = new AboutUsFragment();
				break;
			case 4:
				fragment = new SystemMsgFragment();
				break;
			}
			fragments[index] = fragment;
		}

		// The account fragment gets the just_activated flag only on its first showing; clearing
		// the flag means later visits pass false.
		if (index == 0) {
			Bundle args = new Bundle();
			args.putBoolean("just_activated",
					justActivated);
			fragment.setArguments(args);
			justActivated = false;
		}

		if (fragment != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_container, fragment);
			ft.commit();
		}
	}

	private static MenuMoreActivity instance;

	public static void finishInstance() {
		if (null != instance) {
			instance.finish();
			instance = null;
		}
	}

	// 消息通知
	@Override
	public void onServerMessage(int method, ServerMessage msg) {
		// Every cached fragment sees each response, including fragments not currently shown, while
		// slots never visited are null and skipped.
		for (MenuMoreSubFragment fragment : fragments) {
			if (null != fragment) {
				fragment.onResponse(method, msg);
			}
		}
	}

	@Override
	public void onChanged(String table) {
		refreshUnreadMsg();
	}

	@Override
	public String[] getWatchedKeys() {
		return new String[] { "TableSystemMsg" };
	}

	@Override
	public int[][] getMethodCodes() {
		int[][] item = new int[][] {
				{ 23, 0, 0 },
				{ 24, 0, 0 },
				{ 88, 1, 1 },
				{ 169, 0, 0 },
				{ 178, 0, 0 } };
		// Five rows of three codes are appended to the superclass list through concatRows.
		return concatRows(super.getMethodCodes(), item);
	}

	@Override
	protected void initViews() {
		instance = this;
		setContentView(R.layout.menu_more_activity);

		for (int id : titleIds) {
			findViewById(id).setOnFocusChangeListener(this);
		}

		final View main_title_root = findViewById(R.id.main_title_container);
		// The listener returns false, so up and right keys still move focus normally. It only
		// records whether right was the last of the two pressed on the system-message tab.
		findViewById(titleIds[1]).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			       	    rightKeyDown = false;
			        }
                                if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    rightKeyDown = true;
                                }
				return false;
			}
		});
		PercentRelativeLayout root = (PercentRelativeLayout) findViewById(R.id.root_container);
		root.setFocusSearcher(new ViewPicker() {
			@Override
			public View pickView(View focus, int direction, View view) {
				// Moves that start inside the title bar, or end outside it, keep the default
				// target.
				if (UiHelper.isDescendantOf(main_title_root, focus)) {
					return view;
				}
				if (!UiHelper.isDescendantOf(main_title_root, view)) {
					return view;
				}
				// Leaving a WebView toward the title bar yields null instead of a title view.
				if (focus instanceof WebView) {
					return null;
				}
				// In all other cases, focus entering the title bar lands on the tab whose content
				// is shown, falling back to the default target when no tab is selected.
				for (int id : titleIds) {
					View title = findViewById(id);
					if (title.isSelected()) {
						return title;
					}
				}
				return view;
			}
		});

		Intent intent = this.getIntent();
		if (null != intent) {
			// A missing extra defaults to false.
			justActivated = intent.getBooleanExtra("just_activated", false);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("time_stamp", new Date());
		ServerMessageDispatcher.sendMessage(176, params);

		DBHelper.getInstance().registerObserver(this);
	}
	
	public void refreshUnreadMsg() {
		int count = SystemMessageTable.countUnreadMessages();
		// Zero hides the badge with INVISIBLE, which keeps its layout space; any other count is
		// shown as text, e.g. 3 shows "3".
		if (count == 0) {
			this.findViewById(R.id.unreaded_msg).setVisibility(View.INVISIBLE);
		} else {
			((TextView) findViewById(R.id.unreaded_msg)).setText(String
					.valueOf(count));
			this.findViewById(R.id.unreaded_msg).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.service_setting;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the cached fragments releases them along with the activity.
		Arrays.fill(fragments, null);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// No tab selection or fragment switch happens once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		int id = v.getId();
		// While the right-key flag is set, focus gained or lost on the user-center tab keeps the
		// system-message tab marked selected and leaves the shown fragment unchanged.
		if (id == R.id.menu_more_title_user_center && rightKeyDown) {
		    selectTitle(titleIds[1]);
		    return;
		}
		if (hasFocus) {
			if (id == R.id.menu_more_title_user_center) {
				showFragment(0);
			} else if (id == R.id.menu_more_title_help) {
				showFragment(1);
			} else if (id == R.id.menu_more_title_download) {
				showFragment(2);
			} else if (id == R.id.menu_more_title_about) {
				showFragment(3);
			} else if (id == R.id.menu_more_title_system_msg) {
				showFragment(4);
			}
		}
		// Runs for both gain and loss of focus, so the last tab touched ends up selected.
		selectTitle(id);
	}

        @Override 
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back is first offered to the shown system-message or account fragment, and the
                // default back handling runs only if its handleBack returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && -1 != currentIndex) {
                        if (fragments[currentIndex] instanceof SystemMsgFragment) {
                                if (((SystemMsgFragment) fragments[currentIndex]).handleBack())
                                	return true;
                        }
                        if (fragments[currentIndex] instanceof AccountInfoFragment) {
                                if (((AccountInfoFragment) fragments[currentIndex]).handleBack())
                                	return true;
                        }                        
                }
                return super.onKeyDown(keyCode, event);
        }
        /**
         * Set by the right key and cleared by the up key on the system-message tab, then read in
         * onFocusChange.
         */
        private boolean rightKeyDown;

	@Override
	protected void onResume() {
		// Recounts on every resume, in addition to the table-change notifications.
		refreshUnreadMsg();
		super.onResume();
	}
}
