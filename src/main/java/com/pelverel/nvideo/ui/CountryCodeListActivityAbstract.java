/*
 * Builds the list of countries for a picker from a string array of "name,code" entries. Each entry
 * is turned into a map with its code, name, region code from libphonenumber, pinyin letters and
 * upper-cased first letter. The countries are sorted by those letters, and a sorted, de-duplicated
 * array of first letters is kept for section indexing. initViews first takes the default country
 * from ToolKit and then loads the list, which may replace the default name with the list's own
 * name for that code. The class handles no server methods.
 */
package com.pelverel.nvideo.ui;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.util.PinyinHelper;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CountryCodeListActivityAbstract extends AbstractStandardActivity {

    protected String selectedCountryCode;
    protected String selectedCountryName;
    /**
     * Every country, sorted by pinyin letters. visibleCountries starts as a full copy and can be
     * narrowed without losing this list.
     */
    protected List<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();
    protected List<HashMap<String, String>> visibleCountries = new ArrayList<HashMap<String, String>>();
    protected String[] sectionLetters;

    private void loadCountries() {
        countries.clear();
        String[] countryList = getResources().getStringArray(ResourceIds.CountryResources.country_code_list);
        sectionLetters = new String[countryList.length];
        for (int i = 0; i < countryList.length; i++) {
            HashMap<String, String> country = new HashMap<String, String>();

            // Each entry must contain a comma: the name comes before it and the code after it.
            String[] fields = countryList[i].split(",");
            country.put("country_code", fields[1]);
            country.put("country_name", fields[0]);

            PinyinHelper.init();
            // Pinyin letters give Chinese and Latin names one sort key and a first letter for
            // sections.
            String pinyin = PinyinHelper.toLetters(fields[0]);

            // libphonenumber maps the numeric code to a region, for example 44 to "GB". The code
            // is trimmed here, but the selected-code comparison below uses the raw text.
            country.put("short_country_name", PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.valueOf(fields[1].trim())));
            country.put("letters", pinyin);
            // The letters must not be empty, or substring throws.
            String firstLetter = pinyin.substring(0, 1).toUpperCase();
            country.put("first_letter", firstLetter);

            sectionLetters[i] = firstLetter;
            if (selectedCountryCode != null && fields[1].equals(selectedCountryCode)) {
                selectedCountryName = fields[0];
            }
            countries.add(country);
        }
        // One first letter was stored per country, so sorting and removing duplicates leaves one
        // entry per section, in order.
        Arrays.sort(sectionLetters);
        sectionLetters = ToolKit.removeDuplicates(sectionLetters);
        // Order by letters
        Collections.sort(countries, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("letters").compareTo(rhs.get("letters"));
            }
        });
        visibleCountries.clear();
        visibleCountries.addAll(countries);
    }

    @Override
    public void onServerMessage(int requestCode, ServerMessage serverMessage) {

    }

    @Override
    public int[][] getMethodCodes() {
        // An empty array means this screen handles no server methods.
        return new int[0][];
    }

    @Override
    protected void initViews() {
        setContentView(ResourceIds2.getLayoutId("os_country_code_list_activity"));
        // Sets the default selection before loadCountries, which needs selectedCountryCode to
        // match the list entries.
        String countryCodeAndName[] = ToolKit.getCountryCodeAndName(this);
        selectedCountryCode = countryCodeAndName[0];
        selectedCountryName = countryCodeAndName[1];
        loadCountries();
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds.StringIds.country_code_select_title;
    }
}
