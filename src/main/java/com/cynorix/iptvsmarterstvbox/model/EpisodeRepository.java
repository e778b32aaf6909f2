/*
 * Process-wide holder of one episode list. The single instance is created when the class loads,
 * and setEpisodes swaps the whole list by reference, so every caller sees the same list object.
 */
package com.cynorix.iptvsmarterstvbox.model;

import com.cynorix.iptvsmarterstvbox.model.entity.EpisodeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the episodes of the series being watched; the screen that opens the series player hands
 * them over.
 */
public class EpisodeRepository {

    private static final EpisodeRepository INSTANCE = new EpisodeRepository();

    /**
     * Starts as an empty list, so getEpisodes before any setEpisodes returns no episodes.
     */
    private List<EpisodeItem> episodes = new ArrayList<>();

    public static EpisodeRepository getInstance() {
        return INSTANCE;
    }

    public List<EpisodeItem> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<EpisodeItem> episodes) {
        this.episodes = episodes;
    }
}
