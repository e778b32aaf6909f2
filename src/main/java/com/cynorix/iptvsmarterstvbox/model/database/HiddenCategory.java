/*
 * Immutable pair of a category id and its status string, both fixed in the constructor and only
 * read through the two getters.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

/**
 * A category's parental control status: "1" hides it.
 */
public class HiddenCategory {

    private final String categoryId;
    private final String status;

    public HiddenCategory(String categoryId, String status) {
        this.categoryId = categoryId;
        this.status = status;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getStatus() {
        return status;
    }
}
