/*
 * Base activity with no title bar that joins the app's shared event sources for its lifetime.
 * onCreate registers it with the server message dispatcher, the home-key receiver and the SIP
 * manager, and records it in a static map. It then calls the subclass's initViews before wiring
 * the optional title and back views, and onDestroy undoes each registration. The registered and
 * resumed flags feed isActive and isInForeground, and helpers show progress views and tear down
 * dialogs.
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.HomeKeyEventReceiver;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.SipEventListener;
import com.pelverel.nvideo.sip.SipManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.HashMap;

/**
 * 标准无标题栏Activity
 */
public abstract class AbstractStandardActivity extends Activity implements
		HomeKeyEventReceiver.HomeKeyListener,
		ServerMessageDispatcher.MethodListener,
		SipEventListener{
	
	/**
	 * Entries are added in registerListeners and removed in onDestroy, and every stored value is
	 * true.
	 */
	private static HashMap<AbstractStandardActivity, Boolean> activeActivities = new HashMap<AbstractStandardActivity, Boolean>(); 
	
	private Button backButton;
	protected TextView titleView;
	
	/**
	 * Set in registerListeners and cleared in onDestroy, and isActive reports false outside that
	 * span.
	 */
	private boolean registered = false;

	protected GridPopupMenu progressDialog;
	protected Dialog dialog;
	
	protected LinearLayout progressLayout;
	protected TextView loadingText;
	
	/**
	 * True between onResume and onPause; it backs isInForeground.
	 */
	protected boolean resumed = false;
	
	
	/**
	 * 适配状态栏
	 */
	@TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets and AND-NOT clears only the translucent-status bit, leaving other window
            // flags unchanged until setAttributes applies them.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

	/**
	 * Joins two row arrays end to end, treating null as empty. For example, 1 row plus 2 rows
	 * gives 3 rows with rows1 first. Only the outer array is new and the inner rows are shared,
	 * and the result is null when both inputs are empty.
	 */
	protected static int[][] concatRows(int[][] rows1, int[][] rows2) {
		int len1 = rows1 == null ? 0 : rows1.length;
		int len2 = rows2 == null ? 0 : rows2.length;
		int[][] newRows = null;
		int len = len1 + len2;
		if (len > 0) {
			newRows = new int[len][];
			if (len1 > 0) {
				System.arraycopy(rows1, 0, newRows, 0, len1);
			}
			if (len2 > 0) {
				System.arraycopy(rows2, 0, newRows, len1, len2);
			}
		}
		return newRows;
	}
	
	protected void showProgress() {
		// Each view is looked up once and cached. Either may be absent from a layout, so both are
		// null-checked before use.
		if(progressLayout == null){
			progressLayout = (LinearLayout) findViewById(ResourceIds2.getIdId("progressLayout"));
		}
		
		if(loadingText == null){
			loadingText = (TextView) findViewById(ResourceIds2.getIdId("loading"));
		}
		
		if(progressLayout != null){
			progressLayout.setVisibility(View.VISIBLE);
		}
		
		if(loadingText != null){
			loadingText.setVisibility(View.VISIBLE);
		}
	}
	
	protected void hideProgress() {
		// Only views already cached, normally by showProgress, are hidden.
		if(progressLayout != null){
			progressLayout.setVisibility(View.INVISIBLE);
		}
		
		if(loadingText != null){
			loadingText.setVisibility(View.INVISIBLE);
		}
	}

	public void registerListeners() {
		registered = true;
		ServerMessageDispatcher.getInstance().addListener(this);
		HomeKeyEventReceiver.getInstance().addListener(this);
		SipManager.getInstance().addListener(this);
		// Activities that also implement MessageCallback get that callback registered too, and
		// onDestroy removes it the same way.
		if(this instanceof ServerMessageDispatcher.MessageCallback){
			ServerMessageDispatcher.getInstance().addMessageCallback((ServerMessageDispatcher.MessageCallback)this);
		}
		activeActivities.put(this, true);
		NVideoContext.getInstance().onActivityChanged(true);
	}
	
	protected void dismissDialogs() {
		if (progressDialog != null) {
			// Fields are nulled after dismissal, so repeated calls do nothing.
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void finish() {
		// Any popup shown through GridPopupMenu is dismissed before the activity finishes.
		GridPopupMenu.dismissCurrent();
		super.finish();
	}

	// 导航条上的返回按钮:finish
	protected View.OnClickListener createBackClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolKit.hideSoftKeyboard(v);
				finish();
			}
		};
	}

	@Override
	public int[][] getMethodCodes() {
		return null;
	}
	
	@Override
	public void onRequestFailed(int action, int requestCode, boolean showError) {

	}

	@Override
	public void onServerMessage(int action, ServerMessage msg) {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}

	protected abstract void initViews();
	
	protected abstract int getTitleResId();
	
	protected void openActivity(Class<?> cls){
		Intent intent = new Intent(this,cls);
		// Both launch helpers set FLAG_ACTIVITY_NEW_TASK on every start.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	protected void openActivityWithExtras(Class<?> cls,Bundle extras){
		Intent intent = new Intent(this,cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(extras);
		startActivity(intent);
	}

	@Override
	public String[] getActions() {
		return null;
	}
	
	@Override
	public boolean isActive() {
		// Active means registered and not finishing. On API 17 and up, a destroyed activity also
		// counts as inactive.
		boolean isActive = registered && !isFinishing();
		//API 17以后可以用isDestroyed判断Activity是否已被销毁
		if(Build.VERSION.SDK_INT >= 17){
			isActive = isActive && !isDestroyed();
		}
		return isActive;
	}

	@Override
	public void finishIfLoggedOut() {
		// Only terminal type 1 finishes here; other types keep the activity open.
		if (1 == AppConfig.getTerminalType()) {
			finish();
		}
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean isInForeground() {
		return resumed;
	}

	@Override
	public void stop() {
		// Finishes only if the activity is not already finishing and, on API 17 and up, not
		// destroyed, so repeated stop calls don't call finish again.
		if(!this.isFinishing()){
			if(Build.VERSION.SDK_INT >= 17){
				if(!this.isDestroyed()){
					finish();
				}
			}else{
				finish();
			}
		}
	}

	protected String getTitleText() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initViews, since a window feature has to be requested before content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		registerListeners();
		// The title and back lookups below search whatever content initViews installed, and any
		// missing view is skipped.
		initViews();

		titleView = (TextView) findViewById(ResourceIds2.getIdId("activity_title"));
		if (titleView != null && getTitleResId() != 0) {
			titleView.setText(getTitleResId());
		}
		// A non-null getTitleText overrides the resource title set just above.
		String title = getTitleText();
		if (titleView != null && title != null) {
			titleView.setText(title);
		}
		
		backButton = (Button) findViewById(ResourceIds2.getIdId("back"));
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(createBackClickListener());
		}
	}

	@Override
	protected void onDestroy() {
		// Mirrors registerListeners: flags and the static entry are cleared before
		// super.onDestroy, and the listeners are removed after it.
		NVideoContext.getInstance().onActivityChanged(false);
		dismissDialogs();
		activeActivities.remove(this);
		registered = false;
		super.onDestroy();
		ServerMessageDispatcher mDispatcher = ServerMessageDispatcher.getInstance();
		if (mDispatcher != null) {
			mDispatcher.removeListener(this);
			if(this instanceof ServerMessageDispatcher.MessageCallback){
				mDispatcher.removeMessageCallback((ServerMessageDispatcher.MessageCallback)this);
			}
		}
		HomeKeyEventReceiver.getInstance().removeListener(this);
		SipManager.getInstance().removeListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back finishes the activity at once, and the key still goes on to the default
			// handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	public void setStatusBarColor(){
		// On KitKat and later only, makes the status bar translucent and tints the area behind it
		// with title_bg_blue.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			setTranslucentStatus(true);
			StatusBarTint mTint = new StatusBarTint(this);
			mTint.setEnabled(true);
			mTint.setTintColor(ResourceIds2.getColorId("title_bg_blue"));
		}
	}
	
}
