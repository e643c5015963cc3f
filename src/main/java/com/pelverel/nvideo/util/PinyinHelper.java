/*
 * toLetters transliterates with ICU, then keeps ASCII letters and lower-cases them; one shared
 * transliterator is built lazily by init.
 */
package com.pelverel.nvideo.util;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Turns a name into plain lower-case letters for sorting and indexing: Chinese characters become
 * their pinyin, accents are dropped, and everything that is no letter is left out, so
 * "中国" gives "zhongguo" and "Côte d'Ivoire" gives "cotedivoire".
 */
public final class PinyinHelper {

    private static Transliterator transliterator;

    /**
     * Builds the transliterator once; later calls do nothing.
     */
    public static synchronized void init() {
        if (transliterator == null) {
            // Han-Latin writes Chinese characters as pinyin with tone marks, and Latin-ASCII then
            // folds those marks and other accents to plain letters.
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
    }

    public static String toLetters(String text) {
        init();
        String latin = transliterator.transliterate(text);
        StringBuilder letters = new StringBuilder(latin.length());
        for (int i = 0; i < latin.length(); i++) {
            char c = latin.charAt(i);
            // Only ASCII letters pass, so digits, spaces and punctuation are dropped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                letters.append(c);
            }
        }
        return letters.toString().toLowerCase(Locale.ROOT);
    }
}
