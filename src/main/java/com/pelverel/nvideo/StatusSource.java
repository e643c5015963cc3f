package com.pelverel.nvideo;

/**
 * Minimal control surface: stop it, or ask whether it is active or paused.
 */
public interface StatusSource {

    void stop();

    boolean isActive();

    boolean isPaused();

}
