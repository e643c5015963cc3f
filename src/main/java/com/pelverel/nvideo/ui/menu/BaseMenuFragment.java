/*
 * Gives menu fragments two helpers that start an activity from the host with
 * FLAG_ACTIVITY_CLEAR_TOP; the second can also attach a single string extra.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.Fragment;
import android.content.Intent;

abstract class BaseMenuFragment extends Fragment {

    protected void launchActivity(Class<?> targetClass) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    /**
     * Only extras[0] and extras[1] are read, as key and value; a null array starts the activity
     * with no extra.
     */
    protected void launchActivityWithExtras(Class<?> targetClass, String[] extras) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (null != extras) {
            intent.putExtra(extras[0], extras[1]);
        }
        this.startActivity(intent);
    }
}
