/*
 * Makes a TV terminal whose phone number is a login ticket fetched asynchronously through an SSO
 * library. getTerminalInfo starts that login, because the stored register data is ignored. The
 * handler then sets the ready flag and writes the ticket into the shared map. Upgrades are handed
 * to an external store by broadcast, but only when both configured resource strings match the
 * expected provider values. reset lets the next getPhoneNumber start the login again.
 */
package com.pelverel.nvideo;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jsmcc.sso.CallSSO;
import com.jsmcc.sso.SSOManager;
import com.jsmcc.sso.VersionUpdate;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.ui.widget.ToastKit;

public final class TerminalTvCMCC extends TerminalTv {

	private static final String SERVICE_COMPANY_CMCC = "CMCC";
	private static final String SERVICE_COMPANY_SHENG_JS = "JS";
	
	/** 更新软件的广播标识 */
	private static final String JSCMCC_UPGRADE_ACTION = "com.jscmcc.tvstore.action.TVSTORE_APPS_INSTALL";
	private static final String JSCMCC_EXTRA_PACKAGE_NAME = "packageName";
	private static final String JSCMCC_EXTRA_DOWNLOAD_URL = "downloadUrl";
	
	private static String TAG = "TerminalTvCMCC";
	/**
	 * Set once a login has been started; reset only clears state when this is true.
	 */
	private boolean hasStartInited = false;
	/**
	 * Turns true only inside the handler after a ticket is received, and isInitedOK reports it.
	 */
	private boolean hasInitedOK = false;
	private String tokenID = "";
	private VersionUpdate vu;
	private CallSSO cs;
	
	protected boolean canAutoUpdate(int updateMode) {
		final Resources resources = mContext.getResources();
		// updateMode is ignored; the answer rests only on the two configured resource strings,
		// compared ignoring case.
		final String province = resources.getString(com.pelverel.nvideo.tv.R.string.service_company_sheng);
		final String company_name = resources.getString(com.pelverel.nvideo.tv.R.string.service_company_name);
		return SERVICE_COMPANY_SHENG_JS.equalsIgnoreCase(province) && SERVICE_COMPANY_CMCC.equalsIgnoreCase(company_name);
	};
	
	public boolean isInitedOK() {
		Log.d(TAG, "isInitedOK() " + hasInitedOK);
		return hasInitedOK;
	}
	
	public void reset() {
		if (hasStartInited) {
			hasStartInited = false;
			hasInitedOK = false;
			mPhoneNumber = null;
			tokenID = "";
		}
	}

	@Override
	public String getPhoneNumber() {
		Log.d(TAG , "getPhoneNumber()");
		// Once logged in, the cached ticket is returned with no new request.
		if (hasInitedOK) {
			ToastKit.showToast4Debug("tokenID=" + tokenID);
		} else {
			hasStartInited = true;
			try {
				// The handler belongs to the calling thread's looper, so the ticket arrives later;
				// until then this method returns an empty string.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// The message is used only when it carries code 1 and the version check
						// passes; any other message is ignored.
						if (1 == msg.what && vu.checkMidCpn()) {
							try {
								final SSOManager ssoManager = (SSOManager)msg.obj;
								tokenID = ssoManager.accessTicket(TerminalTvCMCC.class.getPackage().getName());
								hasInitedOK = true;
								Log.d(TAG, "getPhoneNumber() hasInitedOK=" + hasInitedOK);
								if (null == tokenID) {
									tokenID = "";
								}
								// Overwrites the phone number in the shared map with the ticket,
								// so the map must already exist when the reply comes.
								mTerminalInfoMap.put("phone_number", tokenID);
								ToastKit.showToast4Debug("tokenID=" + tokenID);
							} catch (Exception e) {
								e.printStackTrace();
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

			if (null == tokenID) {
				tokenID = "";
			}
			Log.d(TAG, "getPhoneNumber() tokenID empty=" + tokenID.isEmpty());
		}
		
		return tokenID;
	}
	
	protected String[] getRegisterInfo() {
		// Returning null makes getTerminalInfo ask getPhoneNumber, which starts the SSO login.
		return null; // 手机号用SSO接口获取
	};
	
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		boolean isSuccess = false;
		if (canAutoUpdate(updateMode)) {
			try {
				Intent broadcastIntent = new Intent(JSCMCC_UPGRADE_ACTION);
				broadcastIntent.putExtra(JSCMCC_EXTRA_PACKAGE_NAME, AppConfig.getAppPackageName()); // 应用包名
				broadcastIntent.putExtra(JSCMCC_EXTRA_DOWNLOAD_URL, downloadUrl);
				mContext.sendBroadcast(broadcastIntent);
				// Success means the broadcast was sent, not that the install finished.
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	public void saveRegisterInfoAfterLogin(String id)
	{
		final String phoneNumber = ToolKit.getPhoneNumber(id, null);

		// Only the in-memory number is kept; no register row is written, and the map's phone
		// number stays the SSO ticket.
		mPhoneNumber = phoneNumber;
	}
	
	/**
	 * Left empty so login does not replace the ticket stored in the map.
	 */
	protected void updateTerminalInfo(final String phone_number) {
	}
}
