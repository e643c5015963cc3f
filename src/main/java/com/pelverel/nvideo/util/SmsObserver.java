package com.pelverel.nvideo.util;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelverel.nvideo.ResourceIds2;

public class SmsObserver extends ContentObserver {
	private Activity activity = null;
	private String extractedCode = "";
	private EditText codeInput = null;

	public SmsObserver(Activity activity, Handler handler, EditText codeInput) {
		super(handler);
		this.activity = activity;
		this.codeInput = codeInput;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Cursor cursor = null;
		try {
			// Query failures leave cursor null. Sorting by date desc means only the newest inbox
			// message is examined.
			cursor = this.activity.managedQuery(
					Uri.parse("content://sms/inbox"), new String[] { "_id",
							"address", "body", "read" }, null, null, "date desc");
		} catch (Exception ex) {

		}

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				String smsBody = cursor.getString(cursor.getColumnIndex("body"));
				// Only messages containing the app name are used. Every non-digit is stripped, so
				// "Code 1234, valid 5 min" yields "12345".
				if (smsBody.contains(activity.getResources().getString(ResourceIds2.getStringId("app_name")).trim())) {
					Pattern pattern = Pattern.compile("[^0-9]");
					Matcher matcher = pattern.matcher(smsBody.toString());
					String code = matcher.replaceAll("").trim().toString();
					extractedCode = code;
					this.codeInput.setText(extractedCode);
				}
			}
			// From API 14 the activity manages this cursor, so it is closed here only on older
			// versions.
			if (Build.VERSION.SDK_INT < 14)
				cursor.close();
		}
	}

}
