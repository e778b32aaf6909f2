/*
 * List adapter over two channel lists: the full list given at construction and a filtered list
 * that getCount, getItem and getView read. The filter searches the full list and swaps in its
 * result on the UI thread, toggling an optional no-results text. Each row looks up its favourite
 * mark in DatabaseHelper and compares its stream id with the playing id in SharedPreferences, so
 * both are read again whenever a row is bound.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.squareup.picasso.Picasso;
import com.unloaded.android.R;

import java.util.ArrayList;

/**
 * The live TV screen's channel list: number, logo, name and favourite mark of each channel, the
 * playing channel highlighted; filtered by name.
 */
public class ChannelAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final ArrayList<StreamItem> streams;
    /**
     * Starts as the same list object as streams; after a filter it is a new list, so getItem
     * positions always refer to this one.
     */
    private ArrayList<StreamItem> filteredStreams;
    private final DatabaseHelper favouritesDb;
    private TextView noRecordView;

    public ChannelAdapter(Context context, ArrayList<StreamItem> streams) {
        this.context = context;
        this.streams = streams;
        this.filteredStreams = streams;
        this.favouritesDb = new DatabaseHelper(context);
    }

    /**
     * The channels the list shows now.
     */
    public ArrayList<StreamItem> getFilteredStreams() {
        return filteredStreams;
    }

    /**
     * The text shown when a filter leaves no channel.
     */
    public void setNoRecordView(TextView noRecordView) {
        this.noRecordView = noRecordView;
    }

    @Override
    public int getCount() {
        return filteredStreams.size();
    }

    @Override
    public StreamItem getItem(int position) {
        return filteredStreams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes whenever the filter does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set on each call and nothing from the
        // previous channel stays on a reused row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        }
        StreamItem item = filteredStreams.get(position);
        ((TextView) convertView.findViewById(R.id.tv_channel_number)).setText(item.getNum());
        ((TextView) convertView.findViewById(R.id.tv_channel_name)).setText(item.getName());
        ImageView logo = convertView.findViewById(R.id.iv_channel_row_logo);
        if (item.getStreamIcon() != null && !item.getStreamIcon().equals("")) {
            Picasso.with(context).load(item.getStreamIcon()).placeholder(R.drawable.logo_placeholder_white).into(logo);
        } else {
            // a reused row may still be loading the logo of the channel it showed before
            Picasso.with(context).cancelRequest(logo);
            logo.setImageResource(R.drawable.logo_placeholder_white);
        }
        // Any matching row from checkFavourite counts as a favourite; the stream id must parse as
        // an int.
        boolean favourite = favouritesDb.checkFavourite(Integer.parseInt(item.getStreamId()), item.getCategoryId(), "live").size() > 0;
        convertView.findViewById(R.id.tv_favourite).setVisibility(favourite ? View.VISIBLE : View.GONE);
        String playing = context.getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE).getString("currentlyPlayingVideo", "");
        // Compared as strings with the stored stream id; the empty default matches no channel with
        // a non-empty id.
        convertView.setBackgroundColor(item.getStreamId().equals(playing) ? Color.parseColor("#3949AB") : Color.TRANSPARENT);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                ArrayList<StreamItem> found = new ArrayList<>();
                // Both sides are lower-cased, so "news" finds "Demo News", and an empty query
                // keeps every named channel because every string contains the empty string.
                String text = query.toString().toLowerCase();
                for (StreamItem item : streams) {
                    // A channel with a null name never matches, not even an empty query.
                    if (item.getName() != null && item.getName().toLowerCase().contains(text)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // The list is replaced rather than edited, so a list returned earlier by
                // getFilteredStreams keeps its old contents.
                filteredStreams = (ArrayList<StreamItem>) results.values;
                if (noRecordView != null) {
                    noRecordView.setVisibility(filteredStreams.isEmpty() ? View.VISIBLE : View.GONE);
                }
                notifyDataSetChanged();
            }
        };
    }
}
