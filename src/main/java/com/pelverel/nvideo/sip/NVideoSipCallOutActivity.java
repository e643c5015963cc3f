/*
 * Concrete outgoing-call screen whose isSpecialMode always returns false.
 */
package com.pelverel.nvideo.sip;

public class NVideoSipCallOutActivity extends NVideoSipCallOutActivityAbstract {
    @Override protected boolean isSpecialMode() {
        return false;
    }
}
