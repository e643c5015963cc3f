/*
 * Maps resources to integer ids. A few ids are read directly from R into nested constant classes.
 * Everything else is looked up by name at run time through ResourceIds2, with one lookup per
 * resource type, several of them under more than one name. getString also turns the id into text
 * using NVideoContext's context.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.tv.R;

/**
 * Resource ids of the app: fixed ones as constants of the nested classes, the others looked up by
 * name through ResourceIds2 (0 when no such resource exists; ResourceIds2.init must have run).
 */
public final class ResourceIds {

    /** View tag key that holds the qid an avatar image view shows. */
    public static final int image_relative_qid = R.id.image_relative_qid;

    private ResourceIds() {
    }

    /**
     * String ids read straight from R, so unlike the lookups below they need no ResourceIds2.init.
     */
    public static final class StringIds {
        public static final int seconds = R.string.seconds;
        public static final int click_to_skip = R.string.click_to_skip;
        public static final int country_code_select_title = R.string.country_code_select_title;
        public static final int shopping_name = R.string.shopping_name;
        public static final int service_tongcheng_name = R.string.service_tongcheng_name;
        public static final int service_docotor_name = R.string.service_docotor_name;
        public static final int server_update_info = R.string.server_update_info;
        public static final int server_company = R.string.server_company;
        public static final int server_company_dezhou = R.string.server_company_dezhou;
        public static final int sign_type_dezhou = R.string.sign_type_dezhou;
        public static final int ymd_format = R.string.ymd_format;
    }

    /**
     * The lower-case nested names let callers write ResourceIds.string.x and ResourceIds.id.x in
     * the same form as R.
     */
    public static final class string {
        public static final int app_short_name = R.string.app_short_name;
        public static final int call_incomming_notification = R.string.call_incomming_notification;
        public static final int call_incomming_notification_title = R.string.call_incomming_notification_title;
    }

    public static final class id {
        public static final int call_in_notification_id = R.id.call_in_notification_id;
    }

    /**
     * An array resource id, read straight from R.
     */
    public static final class CountryResources {
        public static final int country_code_list = R.array.country_code_list;
    }

    public static final class DrawableIds {
        /** A dimension: the size of the ring drawn around the count-down. */
        public static final int drawable_ring_size = R.dimen.drawable_ring_size;
    }

    /**
     * getId, id and getViewId are the same lookup of an id resource by name.
     */
    public static int getId(String name) {
        return ResourceIds2.getIdId(name);
    }

    public static int id(String name) {
        return ResourceIds2.getIdId(name);
    }

    public static int getViewId(String name) {
        return ResourceIds2.getIdId(name);
    }

    /**
     * getLayoutId, getLayout and layout all resolve a layout by name.
     */
    public static int getLayoutId(String name) {
        return ResourceIds2.getLayoutId(name);
    }

    public static int getLayout(String name) {
        return ResourceIds2.getLayoutId(name);
    }

    public static int layout(String name) {
        return ResourceIds2.getLayoutId(name);
    }

    /**
     * getStringId and string give only the id; getString gives the text.
     */
    public static int getStringId(String name) {
        return ResourceIds2.getStringId(name);
    }

    public static int string(String name) {
        return ResourceIds2.getStringId(name);
    }

    /** The text of the string resource with this name. */
    public static String getString(String name) {
        // An unknown name gives id 0, which Context.getString rejects with
        // Resources.NotFoundException.
        return NVideoContext.getInstance().getContext().getString(ResourceIds2.getStringId(name));
    }

    /**
     * getRawId and getRaw are the same raw resource lookup.
     */
    public static int getRawId(String name) {
        return ResourceIds2.getRawId(name);
    }

    public static int getRaw(String name) {
        return ResourceIds2.getRawId(name);
    }

    public static int drawable(String name) {
        return ResourceIds2.getDrawableId(name);
    }

    /**
     * The integer, bool and array lookups each have only one name.
     */
    public static int getIntegerId(String name) {
        return ResourceIds2.getIntegerId(name);
    }

    public static int getBoolId(String name) {
        return ResourceIds2.getBoolId(name);
    }

    public static int getArrayId(String name) {
        return ResourceIds2.getArrayId(name);
    }
}
