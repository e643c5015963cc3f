/*
 * Builds one shared ICU transliterator on the first getInstance and reuses it afterwards.
 * getSpelling transliterates the name and then keeps only ASCII letters and digits, so spaces,
 * punctuation and anything the transliterator leaves non-ASCII are dropped.
 */
package com.pelverel.nvideo.kit;

import android.icu.text.Transliterator;

/**
 * The spelling of a name for sorting: Chinese characters become their pinyin, accents are dropped
 * and only letters and digits are kept, so "张三" gives "zhangsan".
 */
public final class ChineseSpelling {

	private static ChineseSpelling instance;

	private final Transliterator transliterator;

	private ChineseSpelling() {
		// Han-Latin gives pinyin with tone marks, and Latin-ASCII then strips those marks.
		transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
	}

	public static synchronized ChineseSpelling getInstance() {
		if (instance == null) {
			instance = new ChineseSpelling();
		}
		return instance;
	}

	/** "" for a null name. */
	public synchronized String getSpelling(String name) {
		if (name == null) {
			return "";
		}
		// The shared transliterator is only used under this method's lock.
		String latin = transliterator.transliterate(name);
		StringBuilder spelling = new StringBuilder(latin.length());
		for (int i = 0; i < latin.length(); i++) {
			char c = latin.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				spelling.append(c);
			}
		}
		return spelling.toString();
	}
}
