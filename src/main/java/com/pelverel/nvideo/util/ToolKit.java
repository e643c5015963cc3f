/*
 * Static helpers for a video calling client: formatting and keying phone numbers, rendering QR
 * codes, limiting and focusing text input, querying network state, and a few file and metadata
 * utilities. The number formatters all compare a record's country code with the terminal's current
 * code from getCountryCode. They add a "+code" prefix only when the two differ, and they run every
 * number through trimLastCharacter, which drops the trailing character unless the type rules say
 * otherwise. createQrCode draws the code on a background thread and lets the caller overlay extra
 * graphics through QrCodeCallback, typically with drawAppIcon. The mobile data methods reach the
 * connectivity service's hidden methods by reflection.
 */
package com.pelverel.nvideo.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TerminalManager;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.ui.widget.ToastUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.fenvavia.ngn.utils.NgnUriUtils;

public final class ToolKit {

	/**
	 * Adds 0.5 before truncating so the result rounds to nearest, e.g. dp 3 at density 1.5 gives
	 * 4.5 + 0.5 = 5.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static EditText createEditText(Context context, String text, String digits) {
		EditText editText = new EditText(context);
		// The caret is placed before the length watcher is attached, so the initial text is not
		// cut to the 20-unit limit until the next edit triggers the watcher.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(ResourceIds2.getDimenId("ts_55")));
		editText.setSingleLine();
		editText.setText(text);
		setSelectionAt(editText, text != null ? text.length() : 0);
		limitInputLength(editText,20);
		editText.setSelectAllOnFocus(true);
		return editText;
	}

	public static String intToIp(int paramInt) {
		return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "."
				+ (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
	}

	public static String getMetaData(Context context, String name) {
		// Returns null when context is null, name is empty, the package lookup fails, the app has
		// no meta-data bundle, or the key is absent.
		if (context != null && !TextUtils.isEmpty(name)) {
			try {
				PackageManager pm = context.getPackageManager();
				if (pm != null) {
					ApplicationInfo appInfo = pm.getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA);
					if (appInfo != null && appInfo.metaData != null) {
						return appInfo.metaData.getString(name);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// Helper Methods

	public static String getStackTrace(final Exception e) {
		// Renders the full printed trace, including any "Caused by" sections, into a string
		// instead of printing it to stderr.
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		printWriter.close();

		return writer.toString();

	}

	public static String withCountryPrefix(String country, String phoneNumber) {
		// Prepends "+country" unless the country equals the terminal's current code; a null
		// country or null current code also takes the prefix branch.
		String currentCode = getCountryCode();
		if (country == null || currentCode == null || !country.equals(currentCode)) {
			phoneNumber = "+"+country + phoneNumber;
		}
		return phoneNumber;
	}

	public static String trimLastCharacter(String cnumber, int specialType, int orgType) {
		// Special numbers are returned untouched. Type 2 keeps the whole string; every other type
		// drops the final character, e.g. "12345" becomes "1234". The input must have at least one
		// character in those branches.
		if (cnumber == null) return null;
		if (RecordInfo.isSpecial(specialType)) return cnumber;
		switch (orgType) {
			case 0:
			case 1:
			case 6:
				return cnumber.substring(0, cnumber.length() - 1);
			case 2:
				return cnumber;
			default:
				// remove the last digit
				return cnumber.substring(0, cnumber.length() - 1);
		}
	}

	public static String formatNumber(String country, String phoneNumber, int specialType, int orgType) {
		// Same as formatNumberWithSpace with the separating space kept.
		return formatNumberWithSpace(country, phoneNumber, specialType, orgType, false);
	}


	public static String formatNumberWithSpace(String country, String phoneNumber, int specialType, int orgType, boolean withOutSpace) {
		// Looks up the terminal's current country code here so formatDisplayNumber can stay a pure
		// function of its arguments.
		String currentCode = getCountryCode();
		return formatDisplayNumber(currentCode, country, phoneNumber, specialType, orgType, withOutSpace);
	}

	public static String formatNumberForCountry(String cnumber, String displayNumber, int specialType, String selfCode, int orgType) {
		// Only builds a display string when none is supplied. The prefix is selfCode with no "+"
		// and no space, e.g. selfCode "44" with cnumber "12345" and type 0 gives "441234".
		if (displayNumber == null || displayNumber.length() == 0) {
			displayNumber = trimLastCharacter(cnumber, specialType, orgType);
			if (!TextUtils.equals(getCountryCode(), selfCode)) {
				displayNumber = selfCode + displayNumber;
			}
		}
		return displayNumber;
	}

	public static String buildNumberKey(String country, String phoneNumber, Integer specialType) {
		// Special numbers are keyed by the bare number; others by country and number, e.g.
		// "44_12345". A null specialType always takes the country form.
		return (specialType != null && RecordInfo.isSpecial(specialType)) ? phoneNumber : (country + "_" + phoneNumber);
	}

	public static String formatDisplayNumber(String currentCountryCode, String country, String phoneNumber, int specialType, int orgType, boolean withOutSpace) {

		String displayNumber;

		// Special numbers skip the country logic entirely. Same-country numbers show only the
		// trimmed number. Foreign numbers, e.g. country "44", number "12345", type 0, show "+44
		// 1234", or "+441234" when withOutSpace is true. A null country gives "+" followed by the
		// number.
		if (RecordInfo.isSpecial(specialType)) {
			displayNumber = trimLastCharacter(phoneNumber, specialType, orgType);
		} else {
			if (country != null && currentCountryCode != null
					&& country.equals(currentCountryCode)) {
				displayNumber = trimLastCharacter(phoneNumber, specialType, orgType);
			} else {
				String countryCode = country == null ? "" : country;
				displayNumber = "+" + countryCode + (withOutSpace ? "" : " ") + trimLastCharacter(phoneNumber, specialType, orgType);
			}

		}

		return displayNumber;
	}

	public static void toggleSoftKeyboard() {
		((InputMethodManager) NVideoContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// Draws the app icon on a white circle in the middle of a QR code, optionally with the app name in the corner
	public static void drawAppIcon(Bitmap bitmap, Canvas canvas, Resources resources, int size, int padding, boolean withAppName) {
		// With size 400 and padding 20, logoSize is (400 - 40) / 4 = 90 and left = top = 155. The
		// white circle behind it has radius 90 * 0.538 ≈ 48.4, slightly wider than half the icon
		// so the icon's corners stay on white.
		int logoSize = (size - padding - padding) / 4;
		int left = (size - logoSize) / 2;
		int top = (size - logoSize) / 2;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawCircle(size / 2, size / 2, logoSize * 0.538f, paint);
		Drawable icon = resources.getDrawable(ResourceIds2.getDrawableId("icon"));
		icon.setBounds(left, top, left + logoSize, logoSize + top);
		icon.draw(canvas);
		if (withAppName) {
			Drawable appName = resources.getDrawable(ResourceIds2.getDrawableId("app_name"));
			// The name is scaled to a third of the code's width, keeping its intrinsic aspect
			// ratio, and anchored to the bottom-right inside the padding, e.g. 120 px wide when
			// size is 400 and padding is 20.
			int nameWidth = (size - padding - padding) / 3;
			int nameHeight = appName.getIntrinsicHeight() * nameWidth / appName.getIntrinsicWidth();
			int right = size - padding;
			int bottom = size - padding;
			appName.setBounds(right - nameWidth, bottom - nameHeight, right, bottom);
			appName.draw(canvas);
		}
	}

	public static void hideSoftKeyboard(View view) {
		// A null view is ignored; the window token is what lets the input method manager hide the
		// keyboard for that window.
		if (view != null) {
			((InputMethodManager) NVideoContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void setSelectionAt(EditText editText, int position) {
		// The position must lie within the current text length.
		Selection.setSelection(editText.getText(), position);
	}

	/**
	 * onSuccessWithCanvas runs on the background thread before the task finishes. onSuccess and
	 * onError run afterwards on the main thread through AsyncTask's onPostExecute.
	 */
	public interface QrCodeCallback {
		void onSuccess(Bitmap bitmap);

		void onSuccessWithCanvas(Bitmap bitmap, Canvas canvas);

		void onError(Exception ex);
	}

	public static void createQrCode(final String content, final int size, final int padding, final int minVersion, final QrCodeCallback callback) {

		// A null callback means nothing is encoded at all, since there would be nowhere to deliver
		// the bitmap.
		if (callback != null) {
			AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
				@Override
				protected Object doInBackground(Void... params) {

					try {

						HashMap<EncodeHintType, Object> hhints = new HashMap<EncodeHintType, Object>();
						hhints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
						// The first encode lets ZXing choose the smallest version that fits. If
						// that is below max(2, minVersion), the code is encoded again with
						// QR_VERSION forced, so version 1 is never produced.
						QRCode code = Encoder.encode(content, ErrorCorrectionLevel.M, hhints);
						if (code.getVersion().getVersionNumber() < Math.max(2, minVersion)) {
							hhints.put(EncodeHintType.QR_VERSION, Math.max(2, minVersion));
							code = Encoder.encode(content, ErrorCorrectionLevel.M, hhints);
						}

						ByteMatrix byteMatrix = code.getMatrix();

						int qrWidth = byteMatrix.getWidth();
						int qrHeight = byteMatrix.getHeight();
						int qrMax = Math.max(qrWidth, qrHeight);


						int qrSize = size - padding - padding;

						// One module's side in pixels, e.g. size 400 and padding 20 give qrSize
						// 360; a version 2 matrix of 25 modules gives 14.4 px per module.
						float pixelSize = (1.0f * qrSize) / qrMax;

						// The bitmap is ARGB_4444 even though only black, white and the overlay
						// are drawn.
						Bitmap.Config config = Bitmap.Config.ARGB_4444;
						Bitmap bitmap = Bitmap.createBitmap(size, size, config);

						Canvas canvas = new Canvas(bitmap);

						Paint p = new Paint();
						p.setStyle(Paint.Style.FILL);
						p.setColor(0xFF000000);

						canvas.drawColor(0xFFFFFFFF);

						canvas.save();
						// The clip keeps fractional module edges inside the padded square.
						canvas.clipRect(padding, padding, padding + qrSize, padding + qrSize);

						canvas.translate(padding, padding);
						// Centres the code within the square. Because pixelSize uses the larger
						// side, the offset is zero for a square matrix and non-zero only along the
						// shorter side.
						canvas.translate((qrSize - qrWidth * pixelSize) / 2.0f, (qrSize - qrHeight * pixelSize) / 2.0f);

						for (int h = 0; h < qrHeight; ++h) {
							for (int w = 0; w < qrWidth; ++w) {
								if (byteMatrix.get(w, h) != 0) {
									float lft = w * pixelSize;
									float top = h * pixelSize;
									float rht = lft + pixelSize;
									float btm = top + pixelSize;
									canvas.drawRect(lft, top, rht, btm, p);
								}
							}
						}

						canvas.restore();

						// This runs on the background thread before onPostExecute, so anything the
						// callback draws here (such as drawAppIcon) is already in the bitmap later
						// passed to onSuccess. The canvas has been restored, so callers draw in
						// unclipped, untranslated bitmap coordinates.
						if (callback != null) {
							callback.onSuccessWithCanvas(bitmap, canvas);
						}

						// The result is a two-element array: a Boolean success flag, then either
						// the Bitmap or the caught Exception. onPostExecute relies on that layout.
						return new Object[]{true, bitmap};

					} catch (Exception ex) {
						// Any failure, including an exception thrown from onSuccessWithCanvas, is
						// reported through onError instead of onSuccess.
						return new Object[]{false, ex};
					}
				}

				@Override
				protected void onPostExecute(Object result) {

					if (callback != null && result != null) {
						Object[] results = (Object[]) result;
						if (results.length >= 2 && results[0] != null) {
							// Unboxes the flag written in doInBackground; results[1] is cast to
							// match that flag.
							boolean success = (Boolean) results[0];
							if (success) {
								callback.onSuccess((Bitmap) results[1]);
							} else {
								callback.onError((Exception) results[1]);
							}
						}
					}
				}
			};

			task.execute();
		}
	}

	public static void createQrCode(String content, int size, int padding, final QrCodeCallback callback) {
		// Passes minimum version 2, which matches the floor createQrCode applies anyway.
		createQrCode(content, size, padding, 2, callback);
	}

	public static boolean hasFlag(int originValue, int checkFlag) {
		
		// True only when every bit of checkFlag is set, e.g. (0b0110, 0b0100) is true and (0b0010,
		// 0b0110) is false; a checkFlag of 0 is always true.
		return (originValue & checkFlag) == checkFlag;
	}
	
	private static boolean equalsKey(int value, String phoneNumber) {
		// Compares the given digit with whatever TerminalManager.getLastDigit returns for the
		// number.
		return value == TerminalManager.getLastDigit(phoneNumber);
	}
	
	public static boolean isZeroKey(String phoneNumber) {
		
		return equalsKey(0, phoneNumber);
	}

	public static boolean isDigitsOnly(CharSequence p) {
		// Unlike TextUtils.isDigitsOnly, an empty or null input is false, and only ASCII 0 to 9
		// count as digits.
		if (TextUtils.isEmpty(p))
			return false;
		for (int i = 0; i < p.length(); ++i) {
			if (p.charAt(i) < '0' || p.charAt(i) > '9')
				return false;
		}
		return true;
	}

	public static boolean isTenDigits(String phoneNumber) {
		// The length check runs first, so isDigitsOnly only sees strings of exactly ten
		// characters.
		if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 10)
			return false;

		return isDigitsOnly(phoneNumber);
	}

	public static boolean checkNameValid(String name){
		// Trims first, so a name of only spaces counts as empty. A null name is not handled here.
		name = name.trim();
		if(TextUtils.isEmpty(name)){
			ToastUtils.show(ResourceIds2.getStringId("name_info_null"));
			return false;
		}
		
		if(name.length()>20){
			ToastUtils.show(ResourceIds2.getStringId("max_name_length"));
			return false;
		}
		// replaceAll removes every run of CJK ideographs, ASCII or fullwidth parentheses, letters
		// and digits, so anything left over is a disallowed character, e.g. "Tom 2" leaves the
		// space and is rejected.
		String part = "[\u4e00-\u9fa5()\uff08\uff09]*[a-z]*[A-Z]*\\d*";
		String str = name.replaceAll(part, "");
		if (str.length() != 0) {
			ToastUtils.show(ResourceIds2.getStringId("name_include_special_character"));
			return false;
		}
		return true;
	}

	/**
	 * 设置移动数据是否可用
	 */
	public static boolean setMobileDataEnabled(boolean enabled) {

		// Success means only that the reflective call returned without throwing; the after-state
		// is logged but not checked.
		boolean success = false;
		AppLog.debug("ToolKit", "setMobileDataEnable() SDK_INT="
				+ android.os.Build.VERSION.SDK_INT + ", "
				+ isMobileDataEnabled());
		try {
			ConnectivityManager conn = (ConnectivityManager) NVideoContext
					.getContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			// Reaches the private mService field of ConnectivityManager to call the hidden
			// setMobileDataEnabled on the binder object it holds.
			Class conClass = Class.forName(conn.getClass().getName());
			Field iConnectivityManagerField = conClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(conn);
			Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());

			java.lang.reflect.Method setMobileDataEnabledMethod = null;
			try {
				setMobileDataEnabledMethod = iConnectivityManagerClass
						.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
			} catch (Exception ex) {
				// Falls back to the two-argument variant, passing "0" as the string argument. If
				// that also fails, the outer catch returns false.
				setMobileDataEnabledMethod = iConnectivityManagerClass
						.getDeclaredMethod("setMobileDataEnabled",
								String.class, Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(iConnectivityManager, "0",
						enabled);
			}

			success = true;
			AppLog.debug("ToolKit", "Success change data connection state."
					+ isMobileDataEnabled());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return success;
	}

	public static String[] getCountryCodeAndName(Context mContext) {
		String countryIso = null;
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// The SIM's country is preferred; when it is absent, the device locale's country is used.
		if(tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())){
			countryIso = tm.getSimCountryIso().toUpperCase();
		} else {
			countryIso = "";
		}
		if (TextUtils.isEmpty(countryIso)) {
			countryIso = mContext.getResources().getConfiguration().locale
					.getCountry().toUpperCase();
		}

		String[] countrys = mContext.getResources().getStringArray(
				ResourceIds.CountryResources.country_code_list);
		String code = "";
		String name = "";
		for (int i = 0; i < countrys.length; i++) {
			// Each entry is split on commas: field 0 is the display name, field 1 the dialling
			// code, field 2 the ISO country code matched against countryIso. The first match wins.
			String[] country = countrys[i].split(",");
			if (country[2].trim().equals(countryIso.trim())) {
				code = country[1].trim();
				name = country[0].trim();
				break;
			}
		}

		// When nothing matches, the result falls back to code "86" with the fixed name beside it.
		if (TextUtils.isEmpty(code)) {
			code = "86";
			name = "中国";
		}

		String[] datas = new String[] { code, name };
		return datas;
	}

	public static String[] removeDuplicates(String[] array) {
		List<String> list = new ArrayList<String>();
		// Keeps the first occurrence of each value in its original order, e.g. {"a", "b", "a"}
		// gives {"a", "b"}.
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
		Set<String> seen = new HashSet<String>();
		List<String> result = new ArrayList<String>();
		for (String item : list) {
			if (seen.add(item)) {
				result.add(item);
			}
		}
		String[] resultArray = new String[result.size()];
		result.toArray(resultArray);
		return resultArray;
	}

	// Chinese characters count as two, others as one
	public static void limitInputLength(final EditText edittext,final int maxLength){

		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts from the start of the whole text: CJK and fullwidth characters cost 2,
				// everything else costs 1. On the first character that pushes the total past
				// maxLength, the text is cut just before it and the caret is moved to the end.
				char[] chars = s.toString().toCharArray();
				int singleCount = 0;
				int doubleCount = 0;
				for (int i = 0; i < chars.length; i++) {
					if (isChineseChar("" + chars[i])) {
						doubleCount += 2;
					} else {
						singleCount++;
					}
					if (doubleCount + singleCount > maxLength) {
						// setText re-enters this watcher with the shortened text, which is now
						// within the limit, so the recursion ends there. For example, with a limit
						// of 20, nine CJK characters (18) plus "ab" (20) fit, and a following "c"
						// is cut at index 11.
						edittext.setText(s.toString().substring(0, i));
						Selection.setSelection(edittext.getText(), s.toString().substring(0, i).length());
						break;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 判断手机数据连接状态
	 */
	public static boolean isMobileDataEnabled() {

		// The app's own setting overrides the system state: when mobile data is disallowed in
		// settings, this reports false without querying the system.
		if (!NVideoContext.getSettings().isMobileDataAllowed()) {
			return false;
		}
		boolean enabled = false;

		try {
			ConnectivityManager conn = (ConnectivityManager) NVideoContext
					.getContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			Class conClass = Class.forName(conn.getClass().getName());
			Field iConnectivityManagerField = conClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(conn);
			Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());

			// getMobileDataEnabled is a hidden method on the service object. Any reflective
			// failure is caught, and the method then returns false.
			java.lang.reflect.Method getMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("getMobileDataEnabled");

			getMobileDataEnabledMethod.setAccessible(true);

			// get the setting for "mobile data"

			Object mobileDataEnabled = getMobileDataEnabledMethod
					.invoke(iConnectivityManager);
			AppLog.debug("ToolKit",
					"isMobileDataEnable() getMobileDataEnabledMethod="
							+ mobileDataEnabled);
			return (Boolean) mobileDataEnabled;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return enabled;
	}

	public static boolean isVNumber(String number) {
		AppLog.debug("ToolKit","isVNumber:"+number);
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		// Accepts exactly eleven characters: "200" followed by eight digits.
		Pattern pattern = Pattern.compile("^(200)\\d{8}$");
		return pattern.matcher(number).matches();
	}
	
	@SuppressLint("InlinedApi")
	public static String getNetworkType() {
		String networkType = "";
		ConnectivityManager cm = null;
		cm = (ConnectivityManager) NVideoContext
				.getContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return networkType;
		}
		
		// The types are checked in a fixed order, Wi-Fi, mobile, WiMAX, then Ethernet, so the
		// first connected type in that order is reported. An empty string means none is connected
		// or no service was available.
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null && ni.isConnected()) {
			networkType = "TYPE_WIFI";
			return networkType;
		}

		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null && ni.isConnected()) {
			networkType = "TYPE_MOBILE";
			return networkType;
		}

		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		if (ni != null && ni.isConnected()) {
			networkType = "TYPE_WIMAX";
			return networkType;
		}
		
		// TYPE_ETHERNET is only queried on API 13 and later.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (ni != null && ni.isConnected()) {
				networkType = "TYPE_ETHERNET";
				return networkType;
			}
		}

		return networkType;
	}

	public static boolean isVNumberPattern(String v){
		// Same match as isVNumber, but without logging or the empty check, so a null argument is
		// not handled.
		Pattern pattern = Pattern.compile("^((200))\\d{8}$");
		return pattern.matcher(v).matches();
	}
	
	public static String getLocalIpAddress() {
		// Keyed by interface name, so a later non-loopback address on the same interface replaces
		// an earlier one.
		Map<String, String> ips = new HashMap<String, String>();
		String ip = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String name = intf.getName();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String address = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress()) {
						ips.put(name, address);
					}
				}
			}
			// eth0 is preferred. Otherwise the first value in HashMap iteration order is used,
			// which is not tied to interface order. With no addresses, the array index throws, the
			// exception is swallowed and null is returned.
			if (ips.containsKey("eth0")) {
				ip = ips.get("eth0");
			} else {
				ip = (String) ips.values().toArray()[0];
			}
		} catch (Exception e) {
		}

		return ip;
	}
	
	public static boolean chmodFile(String filePath){
		boolean result = false;
		
		try {
			// Runs chmod as an external process on the absolute path and blocks until it exits;
			// only exit status 0 counts as success.
			String command = "chmod 777 "+new File(filePath).getAbsolutePath();
			Process ps = Runtime.getRuntime().exec(command);
			int status = ps.waitFor();
			
			if(status == 0){
				result = true;
			} else
				result = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getCountryCode(){
		// Falls back to "86" when no TerminalManager instance is available.
		TerminalManager tm = TerminalManager.getInstance();
		if(tm!=null){
			return tm.getCountryCode();
		}
		return "86";
	}

	public static String[] getCountryAndNumber(String uri) {
		// Takes the display part of the URI through NgnUriUtils, then splits it the same way
		// splitCountryCode does.
		String uri_p = NgnUriUtils.getDisplayName(uri);
		return splitCountryCode(uri_p);
	}
	
	public static String[] splitCountryCode(String display){
		String[] code_num = new String[2];
		// "44_12345" gives {"44", "12345"}. A string without "_" gives {"86", display}. Parts
		// after the second are ignored, e.g. "a_b_c" gives {"a", "b"}.
		String[] info = display.split("_");
		if(info.length > 1){
			code_num[0] = info[0];
			code_num[1] = info[1];
		}else{
			code_num[0] = "86";//默认中国
			code_num[1] = info[0];
		}
		return code_num;
	}

	private static boolean isChineseChar(String chineseChar) {
		// Matches one CJK ideograph, or a run of characters in the U+FE30 to U+FFA0 block, which
		// covers fullwidth forms; called with a single character, either branch means the
		// character counts double.
		String regex = "[\u4e00-\u9fa5]|[\ufe30-\uffa0]*";
		return Pattern.compile(regex).matcher(chineseChar).matches();
	}


	private static int limit=10;
	/**
	 * These public static slots are not assigned anywhere in this class.
	 */
	public static  NotificationManager notificationManager;
	public static PendingIntent pendingIntent;




}
