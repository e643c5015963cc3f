/*
 * Callback for meeting events; by default it ignores them.
 */
package com.pelverel.core;

/**
 * Told of meeting events: the event type and its value.
 */
public interface MeetingEventListener {
    default void onMeetingEvent(int type, int value) {
    }
}
