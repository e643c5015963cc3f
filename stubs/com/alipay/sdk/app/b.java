// Stand-in for the payment SDK's pay call (com.alipay.sdk.app.b), which no registry serves. A
// billing service is not rebuilt: every payment answers unpaid, result status "4000". Only a
// test's own call to setResultStatusForTest may make it answer otherwise.
//
// The answer is "resultStatus={STATUS};memo={MEMO};result={}".
package com.alipay.sdk.app;

import android.app.Activity;

public class b {
	public static final String UNPAID = "4000";

	private static volatile String sResultStatus = UNPAID;

	public b(Activity activity) {
	}

	/** Pays the order (blocking); the answer's resultStatus tells how it went. */
	public String a(String orderInfo) {
		String status = sResultStatus;
		String memo = UNPAID.equals(status) ? "unpaid: no payment service" : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}

	/** For tests only: the status that the next payments answer (null: unpaid again). */
	public static void setResultStatusForTest(String resultStatus) {
		sResultStatus = resultStatus == null ? UNPAID : resultStatus;
	}
}
