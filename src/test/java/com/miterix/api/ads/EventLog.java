/*
 * Implements the ad listener by adding one fixed label per callback to a list, so that tests can
 * check which callbacks fired and in what order. For example, an expand followed by its close
 * records "expand", then "expandClosed".
 */
package com.miterix.api.ads;

import java.util.ArrayList;
import java.util.List;

/** Records the listener events in order. */
class EventLog implements MiterixAdListener {

    final List<String> events = new ArrayList<>();

    /**
     * Tells only whether the event fired at least once, not how often.
     */
    boolean has(String event) {
        return events.contains(event);
    }

    @Override public void onIaAdReceived() { events.add("received"); }
    @Override public void onIaDefaultAdReceived() { events.add("defaultReceived"); }
    @Override public void onIaAdFailed() { events.add("failed"); }
    @Override public void onIaAdClicked() { events.add("clicked"); }
    @Override public void onIaAdResize() { events.add("resize"); }
    @Override public void onIaAdResizeClosed() { events.add("resizeClosed"); }
    @Override public void onIaAdExpand() { events.add("expand"); }
    @Override public void onIaAdExpandClosed() { events.add("expandClosed"); }
    @Override public void onIaDismissScreen() { events.add("dismiss"); }
}
