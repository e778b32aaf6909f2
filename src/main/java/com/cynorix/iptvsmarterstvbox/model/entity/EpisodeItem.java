/*
 * Immutable episode value fixed at construction; RunScreen builds these from its episodes
 * property, so "3.mkv" becomes id "3", title "Episode 3" and container extension "mkv".
 */
package com.cynorix.iptvsmarterstvbox.model.entity;

/**
 * One episode of a series.
 */
public class EpisodeItem {

    private final String id;
    private final String title;
    private final String containerExtension;

    public EpisodeItem(String id, String title, String containerExtension) {
        this.id = id;
        this.title = title;
        this.containerExtension = containerExtension;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContainerExtension() {
        return containerExtension;
    }
}
