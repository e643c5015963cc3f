package com.pelverel.nvideo;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.INVideoService;

import java.util.Map;

/**
 * static methods are helper functions.
 * */
public final class TerminalInterface {
	
	private static final String TAG = "TerminalInterface";

	public static final String COUNTRY_CODE_LEADING_PLUS = "+";
	private static final String DEFAULT_COUNTRY_CODE = "86";
	
	/**
	 * Every wrapper below catches any exception from this service and returns a default: null,
	 * false or 0. Callers cannot tell a failed call from a real default value.
	 */
	private INVideoService mNVideoService;
	
	private TerminalInterface(INVideoService nVideoService){
		mNVideoService = nVideoService;
	}
	
	private static TerminalInterface mInstance;
	
	/**
	 * Returns null until initInstance has run. The static helpers that read the country code call
	 * through this instance.
	 */
	public static TerminalInterface getInstance() {
		return mInstance;
	}
	
	/**
	 * Each call replaces the previous instance, so all later callers of getInstance see the new
	 * service.
	 */
	public static TerminalInterface initInstance(INVideoService nVideoService) {
		mInstance = new TerminalInterface(nVideoService);
		return mInstance;
	}
	
	public boolean isInitedOK() {
		boolean result = false;
		try {
			result = mNVideoService.isInitedOK();
		} catch (Exception e) {}
		return result;
	}
	
	public String getPhoneNumber(){
		String numberString = null;
		try {
			numberString = mNVideoService.getPhoneNumber();
		} catch (Exception e) {}
		return numberString;
	}
	
	public Map getTerminalInfo()
	{
		Map map = null;
		try {
			map = mNVideoService.getTerminalInfo();
		} catch (Exception e) {}
		return map;
	}
	
	public String getCountryCode() {
		// Falls back to "86" when the terminal info map has no "country_code" entry.
		Map terminalInfo = getTerminalInfo();
		String countryCode = terminalInfo == null ? null : (String) terminalInfo.get("country_code");
		if (countryCode == null) {
			countryCode = DEFAULT_COUNTRY_CODE;
		}
		Log.d(TAG, "getCountryCode() "
				+ countryCode);
		return countryCode;
	}
	
	public void saveRegisterInfoAfterLogin(String loginId)
	{
		try {
			mNVideoService.saveRegisterInfoAfterLogin(loginId);
		} catch (Exception e) {}
	}
	
    public void cLearTerminalInfoMap() {
    	try {
    		mNVideoService.cLearTerminalInfoMap();
    	} catch (Exception e) {}
    }
    
    public void reset() {
    	try {
    		mNVideoService.reset();
    	} catch (Exception e) {}
    }
    
    /** 升级 */
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		boolean result = false;
		try {
			result = mNVideoService.upgrade(downloadUrl, newVersion, oldVersion, updateMode);
		} catch (Exception e) {}
		return result;
	}
	
	public boolean isSimCardReady() {
		boolean result = false;
		try {
			result = mNVideoService.isSimCardReady();
		} catch (Exception e) {}
		return result;
	}
	
	public int getTerminalFeature() {
		int feature = 0;
		try {
			feature = mNVideoService.getTerminalFeature();
		} catch (Exception e) {}
		return feature;
	}
	
	public boolean isMonitorPowerOn()
    {
		boolean result = false;
		try {
			result = mNVideoService.isMonitorPowerOn();
		} catch (Exception e) {}
		return result;
    }
	
	public boolean changeAudioDirection()
    {
		boolean result = false;
		try {
			result = mNVideoService.changeAudioDirection();
		} catch (Exception e) {}
		return result;
    }
	
	/** 
	 * Get terminal type
	 * 
	 * @return -1 if the id is null, otherwise the last digit of the id
	 * */
	public static int getTerminalType(String loginId) {
		// Precondition: a non-null loginId must be non-empty and end in a digit. An empty id makes
		// substring throw, and a non-digit ending makes parseInt throw. Example: "1234561" gives
		// 1.
		int terminalType = -1;
		if (loginId == null) {
			/** -1 if unknown */
			terminalType = -1;
		} else {
			/** 得到字符串的最后一位 */
			int len = loginId.length();
			terminalType = Integer.parseInt(loginId.substring(len - 1));
		}
		return terminalType;
	}
	
	/** if input number is a mobile number, return true, else, return false */
	public static boolean isMobilePhoneNumber(String number) {
		return isRealMobilePhoneNumber(number) || ToolKit.isVNumber(number);
	}
	
	/** if input number is a mobile number, return true, else, return false */
	public static boolean isRealMobilePhoneNumber(String number) {
		return isRealMobilePhoneNumber(number, getInstance().getCountryCode());
	}
	
	/** if input number is a mobile number, return true, else, return false */
	public static boolean isRealMobilePhoneNumber(String number,
			String countryCode) {
		// With a country code "86", "13912345678" becomes "+8613912345678". parseMobilePhoneNumber
		// then sees the leading "+" and does not prefix again. With null, the number goes on
		// unchanged.
		String numberWithCountryCode = number;
		if (countryCode != null) {
			numberWithCountryCode = COUNTRY_CODE_LEADING_PLUS + countryCode
					+ number;
		}
		return parseMobilePhoneNumberAddLeading(numberWithCountryCode) != null;
	}
	
	/**
	 * Converts a string into a {@link Phonenumber.PhoneNumber} object if
	 * possible.
	 * 
	 * @param numberString
	 *            the number string being parsed
	 * @return a {@code PhoneNumber} object for the input number string,
	 *         {@code null} if the string is empty or parsing failed
	 */
	public static Phonenumber.PhoneNumber parseMobilePhoneNumberAddLeading(
			String numberString) {
		if (TextUtils.isEmpty(numberString)) {
			return null;
		} else {
			return parseMobilePhoneNumber(numberString);
		}
	}
	
	public static boolean is200Number(String number) {
		// Tests the national number without its country code, for example "20012345678": 11
		// characters starting with "200".
		return number != null && number.startsWith("200") && number.length() == 11;
	}
	
	/**
	 * Converts a string into a {@link Phonenumber.PhoneNumber} object if
	 * possible.
	 * 
	 * @param numberString
	 *            the number string being parsed
	 * @return a {@link Phonenumber.PhoneNumber} object for the input number
	 *         string, {@code null} if the string is empty, parsing failed or
	 *         the number is not a mobile number
	 */
	public static Phonenumber.PhoneNumber parseMobilePhoneNumber(
			String numberString) {
		Log.d(TAG, "parseMobilePhoneNumber:" + numberString);
		if (TextUtils.isEmpty(numberString)) {
			return null;
		}

		// parse() is called with a null region below, so only numbers in "+<country code>" form
		// can be parsed. That is why the terminal's country code is prefixed first.
		if (!numberString.startsWith(COUNTRY_CODE_LEADING_PLUS)) {
			String countryCode = getInstance().getCountryCode();
			if (countryCode != null) {
				numberString = COUNTRY_CODE_LEADING_PLUS + countryCode
						+ numberString;
				Log.d(TAG, "parseMobilePhoneNumber:addCountryCode="
						+ numberString);
			}
		}

		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(
					numberString, null);
			
			// getNationalNumber() is a long, so this string has no country code and no leading
			// zeros.
			final String number = String.valueOf(phoneNumber.getNationalNumber());
			
			Log.d(TAG, "parsed number is:" + phoneNumber.getCountryCode() + "|"
					+ number);

			// 200 numbers are accepted without further validation
			if (is200Number(number)) {
				return phoneNumber;
			}
			
			if (phoneNumberUtil.isValidNumber(phoneNumber)) {
				PhoneNumberUtil.PhoneNumberType phoneNumberType = phoneNumberUtil
						.getNumberType(phoneNumber);
				Log.d(TAG, "number is valid, and type is:"
						+ phoneNumberType
						+ ", "
						+ phoneNumber
						+ ", "
						+ PhoneNumberUtil.PhoneNumberType.MOBILE.equals(phoneNumberType)
						+ ", "
						+ PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE
								.equals(phoneNumberType));
				// Only MOBILE and FIXED_LINE_OR_MOBILE are accepted. Valid numbers of any other
				// type fall through and return null, as do parse failures.
				if (PhoneNumberUtil.PhoneNumberType.MOBILE.equals(phoneNumberType)) {
					return phoneNumber;
				} else if (PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE
						.equals(phoneNumberType)) {
					return phoneNumber;
				}
			}
		} catch (NumberParseException e) {
			Log.d(TAG, "parse number failed !", e);
		}
		return null;
	}
	
}
