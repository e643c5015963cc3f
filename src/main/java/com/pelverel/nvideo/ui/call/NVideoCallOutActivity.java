/*
 * Concrete outgoing-call screen that inherits all behaviour from its abstract parent unchanged.
 */
package com.pelverel.nvideo.ui.call;

public class NVideoCallOutActivity extends NVideoCallOutActivityAbstract {
}
