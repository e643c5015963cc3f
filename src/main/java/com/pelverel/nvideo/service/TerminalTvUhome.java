/*
 * Describes a TV terminal that adds no behaviour of its own to TerminalTv.
 */
package com.pelverel.nvideo.service;

public final class TerminalTvUhome extends TerminalTv {
}
