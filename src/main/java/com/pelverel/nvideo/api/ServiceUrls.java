/*
 * Maps integer request method ids to server paths, with optional per-method retry counts and
 * priorities. All three tables are filled once in the static initializer and are only read
 * afterwards through the three static lookups. getUrl throws for an unmapped id, while
 * getRetryCount and getPriority fall back to 1.
 */
package com.pelverel.nvideo.api;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

public class ServiceUrls {
	/**
	 * Method id to path. Several ids can share one path, and nothing changes this map after class
	 * loading.
	 */
	private static final SparseArray<String> urls;
	private static final SparseIntArray retryCounts;
	private static final SparseIntArray priorities;

	static {
		urls = new SparseArray<String>();

		// request method id -> server path
		urls.put(0,
				"/sip_web_server/user/login");
		// Ids 0, 21 and 19 all resolve to the same login path, so getUrl returns an identical
		// string for each of them.
		urls.put(21,
				"/sip_web_server/user/login");
		urls.put(19,
				"/sip_web_server/user/login");
		urls.put(20,
				"/sip_web_server/user/getVerificationCode");
		urls.put(165,
				"/sip_web_server/feedback/getCountryCodeList");
		urls.put(9,
				"/sip_web_server/user/register");
		urls.put(153,
				"/sip_web_server/community/commonCommunityService");
		urls.put(23,
				"/sip_web_server/user/userPersonalInfo");
		urls.put(88,
				"/sip_web_server/user/modifyPersonalInfo");
		urls.put(102,
				"/sip_web_server/contact/importContactBook");
		urls.put(103,
				"/sip_web_server/contact/contactBookChange");
		urls.put(104,
				"/sip_web_server/contact/updateContactBookChange");
		urls.put(64,
				"/sip_web_server/contact/validatePhone");
		urls.put(22,
				"/sip_web_server/community/communityService");
		urls.put(154,
				"/sip_web_server/community/setCommonCommunityService");
		urls.put(12,
				"/sip_web_server/contact/addContact");
		urls.put(13,
				"/sip_web_server/contact/deleteContact");
		urls.put(140,
				"/sip_web_server/contact/setCommonContact");
		urls.put(56,
				"/sip_web_server/contact/editContact");
		urls.put(158,
				"/sip_web_server/community/communityServiceType");
		urls.put(159,
				"/sip_web_server/community/addCommunityService");
		urls.put(160,
				"/sip_web_server/community/addedCommunityServiceByType");
		urls.put(161,
				"/sip_web_server/community/allCommunityServiceByType");
		urls.put(163,
				"/sip_web_server/community/communityServiceDetail");
		urls.put(164,
				"/sip_web_server/community/buyCommunityService");
		urls.put(152,
				"/sip_web_server/community/defineCommunityService");
		urls.put(127,
				"/sip_web_server/guardian/guardianServiceFirstUse");
		urls.put(25,
				"/sip_web_server/device/getVersionInterface");
		urls.put(96,
				"/sip_web_server/contact/bindingDeviceList");
		urls.put(97,
				"/sip_web_server/contact/unbindDevice");
		urls.put(168,
				"/sip_web_server/call/checkOnline");
		urls.put(95,
				"/sip_web_server/contact/bindingTv");
		urls.put(70,
				"/sip_web_server/user/inviteFriends");
		urls.put(171,
				"/sip_web_server/call/addMissingCall");
		urls.put(172,
				"/sip_web_server/call/getMissingCall");
		urls.put(173,
				"/sip_web_server/call/updateMissingCall");
		urls.put(174,
				"/sip_web_server/ad/getAdList");
		urls.put(61,
				"/sip_web_server/call/getVideoParamList");
		urls.put(62,
				"/sip_web_server/feedback/bugReport");
		urls.put(175,
				"/sip_web_server/call/checkUserInfoBySipAccount");
		urls.put(300,
				"/sip_web_server/chunyu/getSign");
		urls.put(6,
				"/sip_web_server/call/hangup");
		urls.put(176,
				"/sip_web_server/feedback/getNewSystemMessage");
		urls.put(177,
				"/sip_web_server/systemMessage/getDetailOfSystemMessage");
		urls.put(178,
				"/sip_web_server/user/userNormalAddress");
		urls.put(179,
				"/sip_web_server/user/userDevice");
		// From here on the paths sit under a different server root than the earlier entries.
		urls.put(184,
				"/yuantong_web_server/yuantong/consultService");
		urls.put(180,
				"/yuantong_web_server/yuantong/confirmService");
		urls.put(181,
				"/yuantong_web_server/yuantong/loginToYuantong");
		urls.put(182,
				"/yuantong_web_server/yuantong/getAllProduct");
		urls.put(183,
				"/yuantong_web_server/yuantong/getProductDetail");

		// Only ids 102 and 12 get 4 tries; every other id reads the default of 1 from
		// getRetryCount.
		retryCounts = new SparseIntArray();
		retryCounts.put(102, 4);
		retryCounts.put(12, 4);

		// Only id 12 has priority 2; every other id gets 1 from getPriority.
		priorities = new SparseIntArray();
		priorities.put(12, 2);
	}

	/**
	 * Returns only a path beginning with "/", with no host.
	 */
	public static String getUrl(int method) {
		String url = urls.get(method);

		// An id with no entry comes back null. For example, getUrl(1) throws
		// UnsupportedOperationException instead of handing null to the caller.
		if (TextUtils.isEmpty(url)) {
			throw new UnsupportedOperationException("method " + method
					+ " not supported yet.");
		}

		return url;
	}

	/**
	 * For example, getRetryCount(102) is 4 and getRetryCount(0) is 1.
	 */
	public static int getRetryCount(int method) {
		return retryCounts.get(method, 1);
	}

	public static int getPriority(int method) {
		return priorities.get(method, 1);
	}
}
