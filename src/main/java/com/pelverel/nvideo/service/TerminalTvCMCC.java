/*
 * Describes a TV terminal whose login number is an SSO ticket. The first getPhoneNumber call
 * creates CallSSO with a Handler and prepares it. When the handler receives what == 1 and
 * VersionUpdate.checkMidCpn passes, it takes the ticket, marks setup as done and writes the ticket
 * to phone_number. Until then getPhoneNumber returns the current token, "" at first.
 * getRegisterInfo returns null, so terminal info always comes from
 * getSimCardInfo(getPhoneNumber()).
 */
package com.pelverel.nvideo.service;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.jsmcc.sso.CallSSO;
import com.jsmcc.sso.SSOManager;
import com.jsmcc.sso.VersionUpdate;
import com.pelverel.nvideo.config.ConfigOfApplication;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ToastKit;

/**
 * 通过SSO认证获取登录号码的TV终端
 * 
 */
public final class TerminalTvCMCC extends TerminalTv {
	// 是否开始注册
	private boolean hasStartInited = false;
	// 是否注册成功
	private boolean hasInitedOK = false;
	// 认证ID
	private String tokenID = "";
	// TAG
	private static String TAG = "TerminalTvCMCC";
	// 认证
	private CallSSO cs;
	// 升级
	private VersionUpdate vu;
	// 允许自动升级的省份和运营商
	private final static String SERVICE_COMPANY_SHENG_JS = "JS";
	private final static String SERVICE_COMPANY_CMCC = "CMCC";
	// 版本更新相关
	private final static String JSCMCC_EXTRA_DOWNLOAD_URL = "downloadUrl";
	private final static String JSCMCC_EXTRA_PACKAGE_NAME = "packageName";
	private final static String JSCMCC_UPGRADE_ACTION = "com.jscmcc.tvstore.action.TVSTORE_APPS_INSTALL";

	@Override
	protected boolean canAutoUpdate(int updateMode) {
		final Resources res = mContext.getResources();
		final String province = res.getString(R.string.service_company_sheng);
		final String company_name = res.getString(R.string.service_company_name);
		return SERVICE_COMPANY_SHENG_JS.equalsIgnoreCase(province) && SERVICE_COMPANY_CMCC.equalsIgnoreCase(
				company_name);
	}

	@Override
	public boolean isInitedOK() {
		Log.d(TAG, "isInitedOK() " + hasInitedOK + ", hasToken=" + (tokenID != null && tokenID.length() > 0));
		return hasInitedOK;
	}

	@Override
	public void reset() {
		// Clears state only once an SSO attempt has started, so the next getPhoneNumber starts a
		// new one.
		if (hasStartInited) {
			hasStartInited = false;
			hasInitedOK = false;
			mPhoneNumber = null;
			tokenID = "";
		}
	}

	@Override
	protected String getPhoneNumber() {
		Log.d(TAG, "getPhoneNumber()");
		// Once a ticket is held, it is returned without contacting SSO again.
		if (hasInitedOK) {
			ToastKit.showToast4Debug("tokenID=" + tokenID);
			return tokenID;
		} else {
			hasStartInited = true;
			try {
				// A Handler built with no arguments binds to the calling thread's Looper, so the
				// ticket arrives later on that thread's message loop.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (1 == msg.what) {
							if (vu.checkMidCpn()) {
								try {
									SSOManager ssoManager = (SSOManager) msg.obj;
									// 授权,告诉SSO可以整程序颁发一个ticket
									tokenID = ssoManager.accessTicket(TerminalTvCMCC.class.getPackage().getName());
									hasInitedOK = true;
									Log.d(TAG, "getPhoneNumber() hasToken=" + (tokenID != null && tokenID.length() > 0)
											+ ", " + hasInitedOK);
									if (tokenID == null) {
										tokenID = "";
									}
									// Writes into the shared map, so the ticket replaces whatever
									// number getTerminalInfo stored first.
									mTerminalInfoMap.put("phone_number", tokenID);
									ToastKit.showToast4Debug("tokenID=" + tokenID);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				cs = new CallSSO(mContext, handler);
				cs.prepare();
				vu = new VersionUpdate(mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tokenID == null) {
				tokenID = "";
			}
			Log.d(TAG, "getPhoneNumber() hasToken=" + (tokenID.length() > 0));
			return tokenID;
		}
	}

	@Override
	protected String[] getRegisterInfo() {
		// Null forces getTerminalInfo to fall back to SIM data built from the SSO ticket.
		return null;
	}

	@Override
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		// Returns true only after the install broadcast carrying the package name and download URL
		// has been sent.
		boolean result = false;
		if (canAutoUpdate(updateMode)) {
			try {
				Intent downIntent = new Intent(JSCMCC_UPGRADE_ACTION);
				downIntent.putExtra(JSCMCC_EXTRA_PACKAGE_NAME, ConfigOfApplication.getPackageName());
				downIntent.putExtra(JSCMCC_EXTRA_DOWNLOAD_URL, downloadUrl);
				mContext.sendBroadcast(downIntent);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
