/*
 * Looks the array up by name on every call and returns false for an empty brand or when the lookup
 * gives id 0.
 */
package com.pelverel.nvideo.plugins.push;

import android.text.TextUtils;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;

/**
 * Tells whether a terminal of the given brand gets push messages while the app is not running,
 * from the push_supported_brands list (compared without case).
 */
public final class PushBrandChecker {

    private PushBrandChecker() {
    }

    public static boolean check(String brand) {
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        int id = ResourceIds2.getArrayId("push_supported_brands");
        if (id == 0) {
            return false;
        }
        for (String supported : NVideoContext.getContext().getResources().getStringArray(id)) {
            // The brand is trimmed but the list entries are not, so an entry with surrounding
            // spaces never matches.
            if (supported.equalsIgnoreCase(brand.trim())) {
                return true;
            }
        }
        return false;
    }
}
