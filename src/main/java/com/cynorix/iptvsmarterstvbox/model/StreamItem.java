/*
 * Mutable holder for one stream, with every field kept as text. ToastHelper fills it from the
 * panel's JSON, using "" for missing fields, and DatabaseHelper2 stores it and rebuilds it from a
 * join with the categories table.
 */
package com.cynorix.iptvsmarterstvbox.model;

/**
 * A live channel or a movie as the panel lists it and the local database keeps it.
 */
public class StreamItem {

    /**
     * The list number as text; DatabaseHelper2 sorts by it cast to an integer and looks channels
     * up by it.
     */
    private String num;
    private String name;
    /**
     * Kept as text, so DatabaseHelper2 compares it with String.valueOf of an int id.
     */
    private String streamId;
    private String streamIcon;
    private String epgChannelId;
    private String categoryId;
    /**
     * Never read from the panel's stream JSON; it is set only from the categories join and is null
     * when no category matches.
     */
    private String categoryName;
    private String streamFormat;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public void setStreamIcon(String streamIcon) {
        this.streamIcon = streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public void setEpgChannelId(String epgChannelId) {
        this.epgChannelId = epgChannelId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * The container extension of a movie, e.g. "mp4".
     */
    public String getStreamFormat() {
        return streamFormat;
    }

    public void setStreamFormat(String streamFormat) {
        this.streamFormat = streamFormat;
    }
}
