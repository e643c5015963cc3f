package com.pelverel.nvideo.ui.call;

/**
 * Marks a video screen that only watches a surveillance camera: it opens no audio screen of its
 * own.
 */
public interface VideoSurveillance {
}
