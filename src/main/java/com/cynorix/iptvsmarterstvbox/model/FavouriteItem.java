/*
 * A favourite's stream id and category id as DatabaseHelper writes and reads them; the category id
 * may be null.
 */
package com.cynorix.iptvsmarterstvbox.model;

public class FavouriteItem {

    private String categoryId;
    private int streamId;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }
}
