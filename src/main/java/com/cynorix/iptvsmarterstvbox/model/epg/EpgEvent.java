/*
 * Immutable guide entry whose channel id, start, stop and title are kept exactly as given. The
 * times stay strings, and callers turn them into milliseconds with ToastHelper.parseTimestamp
 * before comparing them with the clock.
 */
package com.cynorix.iptvsmarterstvbox.model.epg;

/**
 * One programme of a channel's guide; start and stop are XMLTV times ("yyyyMMddHHmmss Z").
 */
public class EpgEvent {

    private final String channelId;
    private final String start;
    private final String stop;
    private final String title;

    public EpgEvent(String channelId, String start, String stop, String title) {
        this.channelId = channelId;
        this.start = start;
        this.stop = stop;
        this.title = title;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getTitle() {
        return title;
    }
}
