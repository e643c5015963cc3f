/*
 * Gives the rest of the app one shared handle on a VideoService, plus static phone-number checks.
 * initialize stores a new instance built around the given session, and getInstance returns null
 * until initialize has run. Every instance method forwards to the session inside a try block and
 * falls back to a fixed default (null, false or "86") when the call throws. The static checks work
 * on strings alone: isValidNumberForCountry uses one regular expression per calling code, and the
 * parse methods use libphonenumber and accept only numbers it classes as mobile.
 */
package com.pelverel.nvideo;

import android.os.Build;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.ToolKit;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class TerminalManager
{
	/**
	 * Null until the first initialize call, and replaced by each later one.
	 */
	private static TerminalManager instance;
	
	private VideoService session;
	
	private TerminalManager(VideoService session)
	{
		this.session = session;
	}
	
	/**
	 * Returns the final character as a number only for strings longer than eleven characters:
	 * "8613800138000" (13 characters) gives 0, and "13800138000" (11) gives -1. A last character
	 * that is not a digit makes parseInt throw NumberFormatException.
	 */
	public static int getLastDigit(String inputNumber)
	{
		if (inputNumber != null)
		{
			int len = inputNumber.length();
			if (len > 11)
			{
				return Integer.parseInt(inputNumber.substring(len - 1));
			}
		}
		return -1;
	}
	
	public static TerminalManager getInstance()
	{
		return instance;
	}
	
	public static TerminalManager initialize(VideoService session)
	{
		// Each call builds a fresh instance, so later getInstance callers see the newest session.
		instance = new TerminalManager(session);
		return instance;
	}
	
	public static boolean isValidNumberForCountry(
			String telNumber, int countryCode)
	{
		boolean isValid = false;
		// The calling code is put in front before matching, so each pattern must accept it at its
		// start. For code 1, "2025550123" becomes "12025550123" and matches ten digits after the
		// 1.
		telNumber = String.valueOf(countryCode) + telNumber;
		Pattern pattern = null;
		switch (countryCode)
		{
			case 1:
				pattern = Pattern.compile("^(00){0,1}(1){1}\\d{10}$");
				isValid = pattern.matcher(telNumber).matches();
				break;
			case 86:
				// For 86 the input must be eleven characters starting with 1 or 2, so
				// "13800138000" becomes "8613800138000" and matches.
				pattern = Pattern.compile("^(86){0,1}[1,2]\\d{10}$");
				isValid = pattern.matcher(telNumber).matches();
				break;
			case 81:
				// For 81 the optional 0 lets a ten-digit number be given with or without a leading
				// 0, so both "9012345678" and "09012345678" match.
				pattern = Pattern.compile("^(00){0,1}(81){1}0{0,1}\\d{10}$");
				isValid = pattern.matcher(telNumber).matches();
				break;
			default:
				// Any other calling code is reported invalid without a check.
				isValid = false;
				break;
		}
		return isValid;
	}
	
	public static boolean isValidPhoneNumber(String inputNumber, String telCode)
	{
		if (telCode != null)
		{
			// With a code, "+" and the code are put in front so libphonenumber reads them as the
			// calling code. With null, the number is parsed against the default region instead.
			inputNumber = "+" + telCode + inputNumber;
		}
		return parseValidMobileNumber(inputNumber) == null ? false : true;
	}
	
	/**
	 * 
	 * @param phoneNumber
	 * @return parsed phone number
	 */
	public static Phonenumber.PhoneNumber parseMobileNumber(String phoneNumber)
	{
		// Null or empty input gives null without parsing.
		return TextUtils.isEmpty(phoneNumber) ? null
				: parseMobileNumberWithCountryCode(phoneNumber);
	}
	
	private static Phonenumber.PhoneNumber parseMobileNumberWithCountryCode(
			String phoneNumber)
	{
		AppLog.debug("TerminalInterface", "parseMobilePhoneNumber:"
				+ phoneNumber);
		
		Phonenumber.PhoneNumber pn = null;
		
		if (!TextUtils.isEmpty(phoneNumber))
		{
			pn = parseValidMobileNumber(phoneNumber);
			if (pn == null)
			{
				// If the first attempt fails on a number without "+", it is retried once with "+"
				// in front so its leading digits are read as a calling code; "8613800138000" is
				// retried as "+8613800138000".
				if (!phoneNumber.startsWith("+"))
				{
					String addCountryCode = "+" + phoneNumber;
					AppLog.debug("TerminalInterface",
							"parseMobilePhoneNumber:addCountryCode="
									+ addCountryCode);
					pn = parseValidMobileNumber(addCountryCode);
				}
			}
		}
		return pn;
	}
	
	private static Phonenumber.PhoneNumber parseValidMobileNumber(
			String phoneNumber)
	{
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		try
		{
			// The default region comes from ToolKit.getCountryCode(). libphonenumber uses it only
			// for input without a leading "+", because otherwise it takes the code from the number
			// itself.
			int countryCode = Integer.valueOf(ToolKit.getCountryCode());
			String regionCode = phoneUtil.getRegionCodeForCountryCode(countryCode);
			AppLog.debug("TerminalInterface", "countryCode;" + countryCode
					+ ", regionCode:" + regionCode);
			
			Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, regionCode);
			AppLog.debug("TerminalInterface", "parsed number is:"
					+ parsedNumber.getCountryCode() + "|"
					+ parsedNumber.getNationalNumber());
			
			if (phoneUtil.isValidNumber(parsedNumber))
			{
				PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.
						getNumberType(parsedNumber);
				AppLog.debug("TerminalInterface",
						"number is valid, and type is:" + numberType + ", "
								+ parsedNumber);
				// Only MOBILE and FIXED_LINE_OR_MOBILE pass, so a valid fixed-line or toll-free
				// number still ends in null.
				if (PhoneNumberUtil.PhoneNumberType.MOBILE.equals(numberType)
						|| PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE
								.equals(numberType))
				{
					return parsedNumber;
				}
			}
		} catch (Throwable err)
		{
			
		}
		// Reached for invalid or non-mobile numbers and for any throwable above, such as an
		// unparsable country code or a NumberParseException.
		return null;
	}
	
	/**
	 * Each session accessor below makes one session call. Any exception, including the
	 * NullPointerException from a null session, is swallowed, and the local default is returned.
	 */
	public String getServerHost()
	{
		String host = null;
		try
		{
			host = session.getTitle();
		} catch (Exception e)
		{
		}
		return host;
	}
	
	public String getServerAddress()
	{
		String address = null;
		try
		{
			address = session.getUrl();
		} catch (Exception e)
		{
		}
		return address;
	}
	
	public Map<String, Object> getServerInfo()
	{
		Map<String, Object> info = null;
		try
		{
			info = session.getExtras();
		} catch (Exception e)
		{
		}
		return info;
	}
	
	public String getCountryCode()
	{
		// Falls back to "86" when the session has no extras map or no "country_code" entry. Any
		// other value is returned through toString.
		String countryCode = "86";
		Map<String, Object> info = getServerInfo();
		if (info == null)
		{
			return countryCode;
		}
		Object o = info.get("country_code");
		AppLog.debug("TerminalInterface", "getCountryCode() " + o);
		if (o != null)
			countryCode = o.toString();
		return countryCode;
	}
	
	public void connect()
	{
		try
		{
			session.skipToNext();
		} catch (Exception e)
		{
		}
	}
	
	public void disconnect()
	{
		try
		{
			session.skipToPrevious();
		} catch (Exception e)
		{
		}
	}
	
	public boolean isOnline()
	{
		boolean isOnline = false;
		try
		{
			isOnline = session.isMuted();
		} catch (Exception e)
		{
		}
		return isOnline;
	}
	
	public String getSessionId()
	{
		String sessionId = null;
		try
		{
			sessionId = session.getQuality();
		} catch (Exception e)
		{
		}
		return sessionId;
	}
	
	public boolean isLoggedIn()
	{
		boolean isLoggedIn = false;
		try
		{
			isLoggedIn = session.isFullscreen();
		} catch (Exception e)
		{
		}
		return isLoggedIn;
	}
	
	public boolean isRegistered()
	{
		boolean isRegistered = false;
		try
		{
			isRegistered = session.isLive();
		} catch (Exception e)
		{
		}
		return isRegistered;
	}

	/** The activated phone number kept by the service. */
	public String getPhoneNumber()
	{
		String phoneNumber = null;
		try
		{
			// Makes the same session.getTitle() call as getServerHost.
			phoneNumber = session.getTitle();
		} catch (Exception e)
		{
		}
		return phoneNumber;
	}
	
	/**
	 * A copy of the terminal info the service collected (the fields of a register request); an
	 * empty map when there is none.
	 */
	public Map<String, Object> reset()
	{
		Map<String, Object> info = getServerInfo();
		// A new HashMap is returned in both cases, so callers may change it without touching the
		// map the session returned. The copy is shallow.
		return info == null ? new HashMap<String, Object>() : new HashMap<String, Object>(info);
	}
	
	/** Drops the terminal info the service collected. */
	public void clear()
	{
		// Forwards to connect, which calls session.skipToNext() and ignores any exception.
		connect();
	}
	
	/** Makes the service apply the terminal configuration again. */
	public void reload()
	{
		// Forwards to disconnect, which calls session.skipToPrevious() and ignores any exception.
		disconnect();
	}
	
	public void init()
	{
		// Same effect as reload.
		reload();
	}
	
	/** Whether this terminal lets the app switch mobile data (asked of the service's terminal). */
	public boolean isEnabled()
	{
		boolean enabled = false;
		try
		{
			// Passes the brand, device and model from Build, plus the configured terminal type.
			// Returns false when the call throws.
			enabled = session.checkPermission(Build.BRAND, Build.DEVICE, Build.MODEL,
					AppConfig.getTerminalType());
		} catch (Exception e)
		{
		}
		return enabled;
	}
	
	public boolean isMobileDataAllowed()
	{
		// Same answer as isEnabled.
		return isEnabled();
	}
	
	/** A TV terminal is its own monitor, so its monitor is on while the app runs. */
	public boolean isMonitorPowerOn()
	{
		// True only when AppConfig's terminal type is 1, so it depends on AppConfig.init having
		// run.
		return AppConfig.isTvTerminal();
	}
}
