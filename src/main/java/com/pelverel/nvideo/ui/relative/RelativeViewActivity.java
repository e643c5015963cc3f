/*
 * Concrete relative view screen whose view setup runs unchanged from RelativeViewActivityAbstract.
 */
package com.pelverel.nvideo.ui.relative;

import com.pelverel.nvideo.ui.call.RelativeViewActivityAbstract;

public final class RelativeViewActivity extends RelativeViewActivityAbstract {

    @Override
    protected void initViews() {
        super.initViews();
    }

}
