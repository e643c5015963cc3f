/*
 * Uses the plain no-SIM TV terminal behaviour without any changes.
 */
package com.pelverel.nvideo;

public final class TerminalTvUhome extends TerminalTv {

}
