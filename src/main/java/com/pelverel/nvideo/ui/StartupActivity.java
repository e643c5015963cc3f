/*
 * Runs the startup screen and drives the whole startup sequence through its handler. One second
 * after the views are built it checks the build number. A newer build opens the guide screen, and
 * its result starts the login. Otherwise a phone terminal may show a splash ad first, and other
 * terminals log in at once. A successful login reply stores the user data, starts SIP and MQTT,
 * and polls each second until they are connected before opening the main menu. Rejected logins go
 * to the activation screen. The static instance field gates all queued messages, so they do
 * nothing once the screen is finished.
 */
package com.pelverel.nvideo.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.TerminalManager;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.ImageDao;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CircleProgressDrawable;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.ToolKit;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartupActivity extends AbstractStandardActivity implements SplashADListener {

	private static final String TAG = "StartupActivity";

	private static final int MESSAGE_GO_MENU = 1;

	private static final int MESSAGE_LOGIN_TIMEOUT = 3;

	private static final int MESSAGE_CHECK_CONNECTED = 9;

	private static final int MESSAGE_RETRY_LOGIN = 4;

	private static final int MESSAGE_THEN_JUMP = 5;

	private static final int MESSAGE_OPEN_COUNTRY_ACTIVITY = 6;

	private static final int MESSAGE_LOGIN_DONE = 7;

	private static final int MESSAGE_CHECK_VERSION = 8;

	/**
	 * Passed to the menu as "just_activated". It is only set from the activation screen's
	 * "is_first_login" result.
	 */
	private boolean firstLogin = false;

	/**
	 * While true, method-0 login replies are ignored here. Starting the guide or the activation
	 * screen sets it, and only the guide's result (request 2) clears it.
	 */
	private boolean awaitingActivation = false;

	/**
	 * The running instance. It is cleared by finishStartup, by method 148 and in onDestroy; after
	 * that, queued handler messages are ignored.
	 */
	private static StartupActivity instance;

	/**
	 * Counts login calls since proceedToNext reset it to 0. Failed sent requests are retried while
	 * it is below 3: after the third failed call, the timeout is raised instead.
	 */
	private int retryCount;

	/**
	 * Set when the login sequence starts. The menu reply uses it to keep this screen up for at
	 * least one second.
	 */
	private long startTime;

	/**
	 * Request id of the latest login call. onRequestFailed compares failures against it to
	 * pick out this login.
	 */
	private int pendingLoginId = Integer.MIN_VALUE;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (instance == null)
				return;

			switch (msg.what) {
				case MESSAGE_LOGIN_TIMEOUT:
					if (handler != null) {
						dismissErrorDialog();
						if (ServerMessageDispatcher.getInstance().isLoggedIn()) {
							goToMainOrLogin();
						} else {
							dialog = createErrorDialog(
									ResourceIds2.getDrawableId("icon"),
									getResources().getString(ResourceIds2.getStringId("login_timeout_and_check_network")),
									ResourceIds2.getStringId("action")
							);
						}
					}
					break;

				case MESSAGE_OPEN_COUNTRY_ACTIVITY:
					Map<String, Object> registeredUser = (Map<String, Object>) msg.obj;
					startCountryCodeActivity(registeredUser);
					break;

				case MESSAGE_LOGIN_DONE:
					Map<String, Object> info = (Map<String, Object>) msg.obj;
					onLoginSuccess(info);
					break;

				case MESSAGE_RETRY_LOGIN:
					retryLogin();
					break;

				case MESSAGE_GO_MENU:
					List<Map<String, Object>> menuInfo = (List<Map<String, Object>>) msg.obj;
					if (NVideoContext.getInstance().isIdleState() || ShareState.isReady()) {
						startMenuActivity(menuInfo, firstLogin, StartupActivity.this);
					}
					break;

				case MESSAGE_THEN_JUMP:
					finishStartup();
					break;

				// arg1 holds the checks done so far. MQTT must be connected, and when
				// ShareState.enabled also the SIP result. A null result means SIP is still
				// pending, and false triggers a reconnect and another check.
				case MESSAGE_CHECK_CONNECTED:
					int count = msg.arg1;
					count++;
					AppLog.debug(TAG, "MESSAGE_CHECK_CONNECTED:" + count);
					boolean mqtt = ServerMessageDispatcher.getInstance().isMqttConnected();
					AppLog.debug(TAG, "mqtt:" + mqtt);
					if (!mqtt) {
						scheduleConnectionCheck(count);
					} else if (ShareState.enabled) {
						Boolean sipReady = sipListener.signResult;
						AppLog.debug(TAG, "sipConnected:" + sipReady);
						if (sipReady != null) {
							if (sipReady) {
								// loginInfo was stored from the method-0 reply that started the
								// polling.
								handler.obtainMessage(MESSAGE_LOGIN_DONE, loginInfo).sendToTarget();
							} else {
								sipListener.clearSignResult();
								NVideoSipConnection.reconnectSipService(StartupActivity.this);
								scheduleConnectionCheck(count);
							}
						} else {
							scheduleConnectionCheck(count);
						}
					} else {
						handler.obtainMessage(MESSAGE_LOGIN_DONE, loginInfo).sendToTarget();
					}
					break;

				case MESSAGE_CHECK_VERSION:
					if (handler != null) {
						checkVersionAndProceed();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The button of every error dialog built here dismisses it and moves on through
	 * goToMainOrLogin, so a failed startup still leaves this screen.
	 */
	private CustomAlertDialog createErrorDialog(Integer iconResId, String message, int btnTextResId) {
		return UiHelper.createDialog(this, iconResId, message, btnTextResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goToMainOrLogin();
			}
		}, null, null);
	}

	private void loadSplashAd(Activity activity, ViewGroup adContainer, View skipIcon) {
		this.splashAd = new SplashAD(activity, adContainer, skipIcon, appId, appKey, this, 0);
	}

	private SplashAD splashAd;

	private ImageView skipView;

	private CircleProgressDrawable countdownDrawable;

	/**
	 * The intent is started from NVideoContext.getContext() rather than from an activity, so
	 * FLAG_ACTIVITY_NEW_TASK is needed. The menu info is only attached when it is non-null, and
	 * finishStartup then closes the running startup screen.
	 */
	public static void startMenuActivity(List<Map<String, Object>> menuInfo, boolean activate, Context context) {
		Bundle bundle = new Bundle();
		if (menuInfo != null) {
			bundle.putSerializable("menu_info", (Serializable) menuInfo);
		}
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.putExtra("just_activated", activate);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(NVideoContext.getContext(),
				NVideoContext.getInstance().getActivityClass(SystemConstants.CLASS_OF_MENU_MAIN));
		NVideoContext.getContext().startActivity(intent);
		AppState.setHasToTabHost(true);
		finishStartup();
	}

	private void startCountryCodeActivity(Map<String, Object> userInfo) {
		Intent intent = new Intent(this,
				NVideoContext.getInstance()
					.getActivityClass(SystemConstants.CLASS_OF_ACTIVATE_ACTIVITY));
		if (userInfo != null) {
			// String.valueOf accepts a non-string code value, while the other three extras are
			// cast to String.
			intent.putExtra("country_code", String.valueOf(userInfo.get("country_code")));
			intent.putExtra("country_name", (String) userInfo.get("country_name"));
			intent.putExtra("short_country_name", (String) userInfo.get("short_country_name"));
			intent.putExtra("connect_token", (String) userInfo.get("connect_token"));
		}
		// As with the guide: the activation screen logs in itself and hands its result back.
		awaitingActivation = true;
		startActivityForResult(intent, 1);
	}

	/**
	 * When no server host is set, the phone number is built from ShareState.relativeQid and saved
	 * with the password; otherwise only the password is saved. SIP starts only when
	 * ShareState.enabled is true, and MQTT is always connected afterwards.
	 */
	public static void applyLoginInfo(Map<String, Object> registeredUser, Activity context) {
		ServerMessageDispatcher.getInstance().saveRegisterInfo(registeredUser);

		String lastPassword = (String) registeredUser.get("password");
		if (!TextUtils.isEmpty(lastPassword)) {
			String mobileNo;
			if (TextUtils.isEmpty(TerminalManager.getInstance().getServerHost())) {
				String s = ShareState.relativeQid;
				mobileNo = ToolKit.trimLastCharacter(s, 0, AppConfig.getTerminalType());
				ServerMessageDispatcher.getInstance().savePhoneNumberAndPassword(mobileNo, lastPassword);
			} else {
				ServerMessageDispatcher.getInstance().savePassword(lastPassword);
			}
		}

		// init sip
		if (ShareState.enabled) {
			String[] sipServerInfo = ServerMessageDispatcher.getInstance().getSipServerInfo();
			// getSipServerInfo gives host, port and transport at indexes 0, 1 and 2.
			// Integer.valueOf needs the port as decimal text and throws NumberFormatException
			// otherwise.
			String sipHost = sipServerInfo[0];
			String sipPort = sipServerInfo[1];
			String transportType = sipServerInfo[2];
			TerminalManager terminalManager = TerminalManager.getInstance();

			String callingCode = ToolKit.getCountryCode();
			String userNumber = terminalManager.getServerAddress();
			String userKey = ToolKit.buildNumberKey(callingCode, ShareState.relativeQid, null);

			// The transport match ignores case, so "tls" also turns on both TLS flags.
			boolean tls = "TLS".equalsIgnoreCase(transportType);
			NVideoSipConnection.startSipService(context, callingCode, userKey, userNumber, null, sipHost, Integer.valueOf(sipPort), tls, tls, null);
		}

		//start mqtt service
		ServerMessageDispatcher.getInstance().connectMqtt(ShareState.relativeQid, 0L);
	}

	/**
	 * Allows 30 checks one second apart: the first uses arg1 0, and when the handler's count
	 * reaches 30 the login timeout is sent. It returns whether another check was queued.
	 */
	private boolean scheduleConnectionCheck(int checkCount) {
		if (checkCount < 30) {
			Message message = handler.obtainMessage(MESSAGE_CHECK_CONNECTED);
			message.arg1 = checkCount;
			handler.sendMessageDelayed(message, 1000);
			return true;
		} else {
			handler.sendEmptyMessage(MESSAGE_LOGIN_TIMEOUT);
			return false;
		}
	}

	/**
	 * Stops the splash countdown before leaving. registeredUser is null when the activation screen
	 * did the login, so nothing is saved again then.
	 */
	private void onLoginSuccess(Map<String, Object> registeredUser) {
		if (countdownAnimator != null) countdownAnimator.cancel();
		if (registeredUser != null) {
			ServerMessageDispatcher.getInstance().saveRegisterInfo(registeredUser);
		}
		startMenuActivity(null, firstLogin, this);
	}

	public static boolean isRunning() {
		return instance != null;
	}

	/**
	 * Wipes the local contacts, call records, images, system messages and file caches, and resets
	 * running info. It runs before a rejected login is sent to activation.
	 */
	public static void clearSessionState() {
		RelativeBookTable.clearAll();
		CallRecordDao.clearAll();
		ImageDao.clearImages();
		SystemMessageTable.clearMessages();
		FileUtils.cleanGarbage();
		FileUtils.clearAllCaches();
		ServerMessageDispatcher.getInstance().resetRunningInfo();
	}

	/**
	 * Clearing instance makes isRunning false and makes the handler ignore any queued messages.
	 */
	public static void finishStartup() {
		if (instance != null) {
			instance.finish();
			instance = null;
		}
	}

	private void checkVersionAndProceed() {
		AppState appState =
				AppState.load();
		// The stored versionCode is raised before the guide opens, so the guide shows once per new
		// build number.
		if (appState.versionCode < AppConfig.getBuildNumber()) {
			appState.versionCode = AppConfig.getBuildNumber();
			AppState.save();
			startActivityForResult(new Intent(this,
					NVideoContext.getInstance()
						.getActivityClass(SystemConstants.CLASS_OF_GUIDE_MANAGER_ACTIVITY)), 2);
			awaitingActivation = true;
			return;
		}

		if (AppConfig.isPhoneTerminal()) {
			initSplash();
		} else {
			proceedToNext();
		}
	}

	/**
	 * Starts or restarts the login sequence. The retry message is removed first so only one login
	 * call is queued.
	 */
	private void proceedToNext() {
		retryCount = 0;
		startTime = System.currentTimeMillis();
		if (handler != null) {
			handler.removeMessages(MESSAGE_RETRY_LOGIN);
			handler.sendEmptyMessage(MESSAGE_RETRY_LOGIN);
		}
	}

	private void retryLogin() {
		pendingLoginId = ServerMessageDispatcher.getInstance().login();
		retryCount++;
		// An invalid id means no request went out, so the call is retried every second. Only
		// failures of requests that were sent are counted, in onRequestFailed.
		if (!ServerMessageDispatcher.isValidCode(pendingLoginId)) {
			handler.removeMessages(MESSAGE_RETRY_LOGIN);
			handler.sendEmptyMessageDelayed(MESSAGE_RETRY_LOGIN, 1000);
		}
	}

	private void dismissErrorDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * With no server host the user must activate first. Otherwise the menu opens without menu
	 * data.
	 */
	private void goToMainOrLogin() {
		if (TerminalManager.getInstance().getServerHost() == null) {
			startCountryCodeActivity(null);
		} else {
			startMenuActivity(null, firstLogin, this);
			finish();
		}
	}

	@Override
	public void onRequestFailed(int REQ_CODE, int statusCode, boolean executed) {
		// Failures of other requests reach this method too, so only the latest login id is acted
		// on.
		if (REQ_CODE == pendingLoginId) {
			AppLog.debug(TAG, "login failed, try:" + retryCount);
			if (retryCount < 3) {
				handler.removeMessages(MESSAGE_RETRY_LOGIN);
				handler.sendEmptyMessageDelayed(MESSAGE_RETRY_LOGIN, 1000);
			} else {
				retryCount = 0;
				handler.sendEmptyMessage(MESSAGE_LOGIN_TIMEOUT);
			}
		}
	}

	private ImageView splashHolder;

	private ViewGroup splashContainer;

	private Map<String, Object> loginInfo;

	private NVideoSipConnection.SipSignStatus sipListener;

	private boolean adFinished;

	private Animator countdownAnimator;

	/**
	 * Runs for 5 s, taking the drawable's progress from 1 to 0 and its number from 5 to 0 in step.
	 * ObjectAnimator reaches these through the setters named by "progress" and "showNumber".
	 */
	private Animator createCountdownAnimator() {
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(countdownDrawable, "progress", 1, 0);
		progressAnimator.setDuration(5000);
		progressAnimator.setInterpolator(new LinearInterpolator());
		ObjectAnimator numberAnimator = ObjectAnimator.ofInt(countdownDrawable, "showNumber", 5, 0);
		numberAnimator.setDuration(5000);
		numberAnimator.setInterpolator(new LinearInterpolator());
		animatorSet.playTogether(progressAnimator, numberAnimator);
		return animatorSet;
	}

	@Override
	public void onServerMessage(int methodType, ServerMessage msg) {

		// Method 119 is not handled here and leaves a pending login retry or jump in place.
		if (methodType == 119) return;

		// Any other server reply cancels a pending login retry or jump.
		handler.removeMessages(MESSAGE_RETRY_LOGIN);
		handler.removeMessages(MESSAGE_THEN_JUMP);

		// Method 0 is the login reply: code 1 means success, and -1 shows the message and exits.
		// Any other code sends the user to activation unless that screen is already visible, with
		// a toast for -2 and -3.
		switch (methodType) {
			case 0:
				if (awaitingActivation)
					break;
				int code = msg.getCode();
				if (1 == code) {
					this.loginInfo = msg.getObjectAsMap();
					applyLoginInfo(loginInfo, this);
					scheduleConnectionCheck(0);
				} else if (-1 == code) {
					dialog = UiHelper.createDialog(this, null,
							msg.getMessage(), ResourceIds2.getStringId("tip"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ServerMessageDispatcher.getInstance().exit();
									finish();
								}
							}, null, null);
				} else {
					if (ActivateActivityAbstract.activityVisible) break;

					if (-2 == code || -3 == code) {
						ToastUtils.show(msg.getMessage());
					}

					clearSessionState();
					Map<String, Object> temp = msg.getObjectAsMap();
					startCountryCodeActivity(temp);
				}
				break;

			case 25:
				if (1 == msg.getCode()) {
					List<Map<String, Object>> menuInfo = msg.getDataAsMapList();
					if (menuInfo != null && !menuInfo.isEmpty()) {
						ShareState.records = menuInfo;
						FileUtils.saveMenu("menu-main.data", menuInfo);
						// The menu opens at least 1000 ms after the login started. For example,
						// 300 ms elapsed gives a 700 ms delay.
						long elapsed = System.currentTimeMillis() - startTime;
						Message message = handler.obtainMessage(MESSAGE_GO_MENU, menuInfo);
						FileUtils.clearMenuCache();
						if (elapsed >= 1000) {
							handler.sendMessage(message);
						} else {
							handler.sendMessageDelayed(message, 1000 - elapsed);
						}
					} else {
						dialog = createErrorDialog(null,
								getResources().getString(ResourceIds2.getStringId("noactivitymodel")),
								ResourceIds2.getStringId("action")
						);
					}
				} else {
					dialog = createErrorDialog(null,
							getResources().getString(ResourceIds2.getStringId("noactivitymodel")),
							ResourceIds2.getStringId("action")
					);
				}
				break;

			case 148: {
				instance = null;
				finish();
			}
			break;
		}
	}

	@Override
	public void finishIfLoggedOut() {
		finishStartup();
	}

	@Override
	public int[][] getMethodCodes() {
		return new int[][]{
				{25, 0, 0},
				{0, 0, 0},
				{119, 0, 0},
				{148, 0, 0}
		};
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	protected void initViews() {
		if (AppConfig.isPhoneTerminal()) {
			setStatusBarColor();
		}
		setContentView(ResourceIds2.getLayoutId("os_startup_activity"));
		// Set before anything is posted to the handler, which ignores all messages while instance
		// is null.
		instance = this;
		// system call mode need to clear.
		ServerMessageDispatcher.getInstance().clearSystemCallMode();

		if (NVideoContext.getSettings() != null) NVideoContext.getSettings().reload();

		sipListener = new NVideoSipConnection.SipSignStatus(TAG);
		NVideoSipConnection.addListener(sipListener);

		// Everything that follows, the guide, the splash ad and the login, starts from this
		// delayed check.
		handler.sendEmptyMessageDelayed(MESSAGE_CHECK_VERSION, 1000);
	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replaces a missing result intent, so the getBooleanExtra call below always has an intent
		// to read from.
		if (data == null) data = new Intent();
		super.onActivityResult(requestCode, resultCode, data);
		if (2 == requestCode) {
			awaitingActivation = false;
			proceedToNext();
		} else if (1 == requestCode) {
			if (resultCode == RESULT_OK) {
				firstLogin = data.getBooleanExtra("is_first_login", false);
				// Activation finished its own login, so no login info is passed here.
				onLoginSuccess(null);
			} else {
				// A cancelled activation closes the startup screen.
				finishStartup();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app exits on finish and this screen is not the root of its task, it closes at
		// once.
		if (NVideoContext.getInstance().isExitOnFinish() && !isTaskRoot()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		dismissErrorDialog();
		if (sipListener != null) {
			NVideoSipConnection.removeListener(sipListener);
			sipListener = null;
		}
		// Pending login, polling and menu messages are removed first. The handler field is then
		// set to null, and the null checks in the timeout and version cases test it.
		handler.removeMessages(MESSAGE_LOGIN_TIMEOUT);
		handler.removeMessages(MESSAGE_RETRY_LOGIN);
		handler.removeMessages(MESSAGE_CHECK_CONNECTED);
		handler.removeMessages(MESSAGE_GO_MENU);
		handler.removeMessages(MESSAGE_LOGIN_DONE);
		handler = null;
		// Only clears the shared instance if it still points to this screen, so a newer startup
		// screen stays registered.
		if (instance == this) {
			instance = null;
		}
		int imageViewId = ResourceIds2.getIdId("image_view");
		if (imageViewId != -1) {
			ImageView background = (ImageView) findViewById(imageViewId);
			if (background != null) {
				background.setImageDrawable(null);
			}
		}

		super.onDestroy();
	}

	private final String appId = "YOUR_SPLASH_APP_ID";
	private final String appKey = "YOUR_SPLASH_POS_ID";
	void initSplash() {
		splashContainer = (ViewGroup) findViewById(ResourceIds2.getIdId("splash_container"));
		skipView = (ImageView) findViewById(ResourceIds2.getIdId("skip_view"));
		countdownDrawable = new CircleProgressDrawable(getResources().getDimensionPixelSize(ResourceIds.DrawableIds.drawable_ring_size), Color.BLACK, Color.RED, 5, Color.WHITE, getString(ResourceIds.StringIds.click_to_skip));
		skipView.setImageDrawable(countdownDrawable);
		splashHolder = (ImageView) findViewById(ResourceIds2.getIdId("splash_holder"));
		checkPermissions();
	}

	/**
	 * The splash ad is only loaded when both permissions are already granted. Otherwise the ad is
	 * skipped and the login starts at once.
	 */
	void checkPermissions(){
		List<String> permissionList = new ArrayList<>();
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
			permissionList.add(Manifest.permission.READ_PHONE_STATE);
		}
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(permissionList.size() == 0){
			loadSplashAd(this, splashContainer, skipView);
		}else{
			proceedToNext();
		}
	}

	@Override
	public void onADClicked() {

	}

	@Override
	public void onADDismissed() {
		// adFinished makes sure proceedToNext runs only once, whether dismissal or the tick below
		// comes first.
		if (countdownAnimator != null) {
			countdownAnimator.cancel();
		}
		if (!adFinished) {
			adFinished = true;
			proceedToNext();
		}
	}

	@Override
	public void onADPresent() {
		splashHolder.setVisibility(View.INVISIBLE); // 广告展示后一定要把预设的开屏图片隐藏起来
		// The countdown drawn in the skip view is separate from the ad's own timer. It is
		// cancelled on dismissal and on login success.
		countdownAnimator = createCountdownAnimator();
		countdownAnimator.start();
	}

	@Override
	public void onADTick(long millisUntilFinished) {
		// Rounds to whole seconds, so 1400 ms or 600 ms give 1 and 1500 ms gives 2. With about a
		// second left and a saved phone number, the login starts before the ad closes.
		int remain = Math.round(millisUntilFinished / 1000f);
		if (remain == 1 && !TextUtils.isEmpty(ServerMessageDispatcher.getInstance().getPhoneNumber()) && !adFinished) {
			adFinished = true;
			proceedToNext();
		}
	}

	@Override
	public void onNoAD(AdError error) {
		// With no ad to show, startup moves straight on to the login.
		proceedToNext();
	}
}
