/*
 * Reads a VAST XML string in one forward pass of a pull parser that acts on start tags only.
 * Tracker URLs go into a map from the event name to a list, and MediaFile elements become
 * IAvastMediaFile objects in document order. For AdSystem, ClickThrough and the cta Extension, the
 * last one seen wins; for Creative, the last one that has an id wins. parse gives null when any
 * exception is thrown, and when neither media files nor trackers were found. Callers ask for
 * trackers by number, and each number is a position in EVENTS, so the constants must keep matching
 * that array.
 */
package com.miterix.api.ads.sdk;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A video ad read from a VAST 2.0 document: its media files, click-through, call-to-action text and the URLs to
 * track.
 */
class VastAdData {

    /**
     * The trackable events, by the code that {@link IAmediaPlayerController#trackEvents} takes.
     */
    static final String[] EVENTS = {"impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
        "mute", "unmute", "pause", "rewind", "resume", "fullscreen", "close", "click"};
    /**
     * Each constant is an index into EVENTS: for example 3 reads "firstQuartile" and 14 reads
     * "click". Some events, such as "pause" at 9, have no constant.
     */
    static final int EVENT_IMPRESSION = 0;
    static final int EVENT_START = 2;
    static final int EVENT_FIRST_QUARTILE = 3;
    static final int EVENT_MIDPOINT = 4;
    static final int EVENT_THIRD_QUARTILE = 5;
    static final int EVENT_COMPLETE = 6;
    static final int EVENT_MUTE = 7;
    static final int EVENT_UNMUTE = 8;
    static final int EVENT_CLICK = 14;

    private final List<IAvastMediaFile> mediaFiles = new ArrayList<IAvastMediaFile>();
    /**
     * The keys are event names as the document spells them, compared case-sensitively, so only
     * names that exactly match an entry of EVENTS can be reached through getTrackers.
     */
    private final Map<String, List<String>> trackers = new HashMap<String, List<String>>();
    private String clickThroughUrl;
    private String callToActionText;
    private String advertiserId;
    private String creativeId;

    /**
     * Reads a VAST document.
     *
     * @return null when the document holds no ad
     */
    static VastAdData parse(String vast) {
        VastAdData data = new VastAdData();
        try {
            data.read(vast);
        } catch (Exception e) {
            Logger.debug("VAST not read: " + e);
            return null;
        }
        // A document that holds only trackers is still returned: for example, one with an
        // Impression and no MediaFile.
        return data.mediaFiles.isEmpty() && data.trackers.isEmpty() ? null : data;
    }

    /**
     * Adds what the document holds.
     */
    private void read(String document) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(document));
        // nextText leaves the parser on the element's end tag, so the next() of the loop continues
        // after that element.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals("Impression")) {
                addTracker("impression", parser.nextText());
            } else if (tag.equals("Tracking")) {
                // A Tracking element with no event attribute gives a null name, which addTracker
                // drops.
                addTracker(parser.getAttributeValue(null, "event"), parser.nextText());
            } else if (tag.equals("ClickTracking")) {
                addTracker("click", parser.nextText());
            } else if (tag.equals("AdSystem")) {
                advertiserId = parser.nextText().trim();
            } else if (tag.equals("Creative") && parser.getAttributeValue(null, "id") != null) {
                creativeId = parser.getAttributeValue(null, "id");
            } else if (tag.equals("ClickThrough")) {
                clickThroughUrl = parser.nextText().trim();
            } else if (tag.equals("Extension") && "cta".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
                callToActionText = parser.nextText().trim();
            } else if (tag.equals("MediaFile")) {
                String type = parser.getAttributeValue(null, "type");
                String delivery = parser.getAttributeValue(null, "delivery");
                // The attributes are read before nextText, which moves the parser off the start
                // tag that holds them. A missing or non-numeric value gives 0.
                int width = toInt(parser.getAttributeValue(null, "width"));
                int height = toInt(parser.getAttributeValue(null, "height"));
                int bitrate = toInt(parser.getAttributeValue(null, "bitrate"));
                String apiFramework = parser.getAttributeValue(null, "apiFramework");
                IAvastMediaFile file = new IAvastMediaFile(parser.nextText().trim(), type == null ? "" : type,
                    delivery == null ? null : IAvastMediaFile.Delivery.valueOf(delivery.trim()), width, height);
                file.setBitrate(bitrate);
                file.setApiFramework(apiFramework);
                mediaFiles.add(file);
            }
        }
    }

    private void addTracker(String event, String url) {
        // Drops entries that have no event name or only a blank URL; the stored URL is trimmed.
        if (event == null || UrlUtils.isEmpty(url)) {
            return;
        }
        if (!trackers.containsKey(event)) {
            trackers.put(event, new ArrayList<String>());
        }
        trackers.get(event).add(url.trim());
    }

    private static int toInt(String value) {
        try {
            // A null value throws a NullPointerException, which is caught, so it gives 0 like
            // "12.5" or "" do.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    IAvastMediaFile getMediaFile(int index) {
        // Any index at or past the end gives null.
        return index < mediaFiles.size() ? mediaFiles.get(index) : null;
    }

    List<IAvastMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * The tracking URLs of an event of {@link #EVENTS}.
     */
    List<String> getTrackers(int eventCode) {
        // A code outside EVENTS, or an event that has no trackers, gives a new empty list, never
        // null. A found list is the stored list itself.
        List<String> urls = eventCode >= 0 && eventCode < EVENTS.length ? trackers.get(EVENTS[eventCode]) : null;
        return urls == null ? new ArrayList<String>() : urls;
    }

    /**
     * The click-through URL, when it is a valid web address.
     */
    String getClickThroughUrl(Context context) {
        // A missing click-through (null) also gives null, since isValidUrl treats it as empty.
        return UrlUtils.isValidUrl(context, clickThroughUrl) ? clickThroughUrl : null;
    }

    String getCallToActionText() {
        return callToActionText;
    }

    /** The ad system that served the ad. */
    String getAdvertiserId() {
        return advertiserId;
    }

    String getCreativeId() {
        return creativeId;
    }
}
