package com.pelverel.nvideo;

/**
 * Minimal control surface: stop it, or ask whether it is active or in the foreground (resumed,
 * so that server messages reach it).
 */
public interface StatusSource {

    void stop();

    boolean isActive();

    boolean isInForeground();

}
