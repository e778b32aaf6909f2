/*
 * An immutable pair of stream id and category id, built by DatabaseHelper from a recent_channels
 * row; the category id may be null.
 */
package com.cynorix.iptvsmarterstvbox.model;

/**
 * A recently watched channel.
 */
public class LocalChannel {

    private final int streamId;
    private final String categoryId;

    public LocalChannel(int streamId, String categoryId) {
        this.streamId = streamId;
        this.categoryId = categoryId;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
