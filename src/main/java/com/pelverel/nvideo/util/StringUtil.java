/*
 * Each method forwards to ToolKit or TextUtils, and several are aliases: getLocalId and
 * getLocalCountryCode return the same ToolKit country code, the three-argument getDisplayName,
 * formatDisplayName and formatQid share one call, and so do the two five-argument formatters.
 */
package com.pelverel.nvideo.util;

import android.text.TextUtils;

/**
 * Numbers and names of relatives as the call screens show them; the rules are ToolKit's.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** The country code of this terminal, which prefixes its SIP account. */
    public static String getLocalId() {
        return ToolKit.getCountryCode();
    }

    public static String getLocalCountryCode() {
        return ToolKit.getCountryCode();
    }

    /** The number of a qid without its terminal digit, as ToolKit.trimLastCharacter gives it. */
    public static String getDisplayName(String qid, int flags, int relativeType) {
        return ToolKit.trimLastCharacter(qid, flags, relativeType);
    }

    public static String formatDisplayName(String qid, int flags, int relativeType) {
        return ToolKit.trimLastCharacter(qid, flags, relativeType);
    }

    public static String formatQid(String qid, int flags, int relativeType) {
        return ToolKit.trimLastCharacter(qid, flags, relativeType);
    }

    /** The number with "+country" in front when the country is not this terminal's. */
    public static String getDisplayName(String countryCode, String qid, int flags,
            int relativeType, boolean withoutSpace) {
        return ToolKit.formatNumberWithSpace(countryCode, qid, flags, relativeType, withoutSpace);
    }

    public static String formatDisplayNameWithCountry(String countryCode, String qid, int flags,
            int relativeType, boolean withoutSpace) {
        return ToolKit.formatNumberWithSpace(countryCode, qid, flags, relativeType, withoutSpace);
    }

    /** "country_number", or the number alone for a customer service flag. */
    public static String buildAccount(String countryCode, int flags, String number) {
        // The argument order differs from ToolKit.buildNumberKey, which takes the number before
        // the flags.
        return ToolKit.buildNumberKey(countryCode, number, flags);
    }

    /** A qid is a number of digits followed by its terminal digit. */
    public static boolean isValidQid(String qid) {
        // Digits only and at least two characters: "12" is valid, "5" and "1a2" are not.
        return !TextUtils.isEmpty(qid) && qid.length() > 1 && TextUtils.isDigitsOnly(qid);
    }

    public static boolean isSame(String a, String b) {
        // TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(a, b);
    }

    /** Whether the comma separated list holds the value. */
    public static boolean contains(String list, String value) {
        // An empty list or a null value gives false.
        if (TextUtils.isEmpty(list) || value == null) {
            return false;
        }
        // Items are trimmed but the value is not: "a, b" holds "b", but not " b".
        for (String item : list.split(",")) {
            if (value.equals(item.trim())) {
                return true;
            }
        }
        return false;
    }
}
