/*
 * Stand-in for the trace kinds of the TrackingWrap analytics wrapper: where each event is echoed.
 */
package com.pixable.trackingwrap.trace;

public enum TraceId {
    LOGCAT, TOAST
}
