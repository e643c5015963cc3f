/*
 * Looks up Android resource ids by name and type in the app's own package, caching the Resources
 * and package name on the first init call. Every getter funnels into getResourceId, so init must
 * run before any lookup; getViewId is the same as the "id" type.
 */
package com.pelverel.nvideo;

import android.content.Context;
import android.content.res.Resources;

public final class ResourceIds2 {
    private static boolean initialized = false;

    private static Resources resources;
    private static String packageName;

    public static int getDimenId(String name) {
        return getResourceId(name, "dimen");
    }

    private static int getResourceId(final String name, final String type) {
        // getIdentifier returns 0 when no resource has this name and type, which callers such as
        // the bool lookup in NVideoContext treat as absent.
        return resources.getIdentifier(name, type, packageName);
    }

    public synchronized static void init(Context context) {
        // Later calls are ignored, so the first context passed in decides the package for the life
        // of the process.
        if (!initialized) {
            initialized = true;

            resources = context.getResources();
            packageName = context.getPackageName();
        }
    }

    public static int getStyleId(String name) {
        return getResourceId(name, "style");
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static int getIntegerId(String name) {
        return getResourceId(name, "integer");
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public static int getBoolId(String name) {
        return getResourceId(name, "bool");
    }

    public static int getRawId(String name) {
        return getResourceId(name, "raw");
    }

    public static int getIdId(String name) {
        return getResourceId(name, "id");
    }

    public static int getViewId(String name) {
        return getIdId(name);
    }

    public static int getColorId(String name) {
        return getResourceId(name, "color");
    }

    public static int getArrayId(String name) {
        return getResourceId(name, "array");
    }
}
