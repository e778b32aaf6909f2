/*
 * Stores the panel's data in its own SQLite file: categories and streams tagged with a type, the
 * XMLTV guide, and category statuses. ToastHelper's loaders fill it through the replace methods,
 * each of which deletes and reinserts a whole set in one transaction. The screens read it back
 * through queries that join each stream to its category's name. All ids and numbers are kept as
 * text, so callers pass ints through String.valueOf, and sorting by number needs a cast.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEvent;

import java.util.ArrayList;

/**
 * The local copy of the panel's categories, streams and guide, and the categories' parental
 * control statuses. A stream's type is "live" or "movie".
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {

    /**
     * The column order here is the index order that readStreams reads, so the two must change
     * together.
     */
    private static final String STREAM_COLUMNS = "s.num, s.name, s.stream_id, s.stream_icon, s.epg_channel_id, "
            + "s.category_id, c.category_name, s.container_extension";
    /**
     * LEFT JOIN keeps streams whose category is missing, giving them a null category name.
     * Matching the type as well stops a live category from naming a movie stream with the same id.
     * The string ends with a space so that "WHERE" can follow.
     */
    private static final String STREAMS_WITH_CATEGORY = "SELECT " + STREAM_COLUMNS + " FROM streams s "
            + "LEFT JOIN categories c ON c.category_id = s.category_id AND c.type = s.stream_type ";
    /**
     * Its four placeholders take the type and then the category id three times. For example, "0"
     * matches every stream of the type, "-2" matches those whose category is null or "", and "5"
     * matches those in category "5".
     */
    private static final String BY_CATEGORY = "s.stream_type = ? AND (? = '0' OR (? = '-2' AND IFNULL(s.category_id, '') = '') "
            + "OR s.category_id = ?)";

    public DatabaseHelper2(Context context) {
        super(context, "iptv_streams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE streams (num TEXT, name TEXT, stream_type TEXT, stream_id TEXT, stream_icon TEXT, "
                + "epg_channel_id TEXT, category_id TEXT, container_extension TEXT)");
        // Start and stop are kept as the raw XMLTV text.
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start TEXT, stop TEXT, title TEXT)");
        // There is no type column here, so a status applies to a category id of any type.
        db.execSQL("CREATE TABLE category_status (category_id TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<CategoryItem> getLiveCategories() {
        ArrayList<CategoryItem> categories = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT category_id, category_name FROM categories WHERE type = 'live' ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                CategoryItem item = new CategoryItem();
                item.setCategoryId(cursor.getString(0));
                item.setCategoryName(cursor.getString(1));
                categories.add(item);
            }
        }
        return categories;
    }

    /**
     * The streams of a category in number order: "0" gives every stream of the type, "-2" those
     * without a category.
     */
    public ArrayList<StreamItem> getStreamsByCategory(String categoryId, String type) {
        // CAST makes "10" sort after "9"; a num that is not a number counts as 0.
        return readStreams(STREAMS_WITH_CATEGORY + "WHERE " + BY_CATEGORY + " ORDER BY CAST(s.num AS INTEGER)",
                type, categoryId, categoryId, categoryId);
    }

    public int getStreamCount(String categoryId, String type) {
        // Uses the same filter as getStreamsByCategory, without the join, so both agree on which
        // streams belong to a category.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM streams s WHERE " + BY_CATEGORY, new String[]{type, categoryId, categoryId, categoryId});
    }

    public ArrayList<StreamItem> getStreamsById(int streamId) {
        // There is no type filter, so a live stream and a movie that share the id both come back.
        return readStreams(STREAMS_WITH_CATEGORY + "WHERE s.stream_id = ?", String.valueOf(streamId));
    }

    public ArrayList<StreamItem> getStreamsByNumber(String num, String type) {
        // The number is matched as text, so "07" does not find "7".
        return readStreams(STREAMS_WITH_CATEGORY + "WHERE s.num = ? AND s.stream_type = ?", num, type);
    }

    /**
     * The stream with this id in this category, or null.
     */
    public StreamItem getStream(String categoryId, String streamId) {
        ArrayList<StreamItem> streams = readStreams(STREAMS_WITH_CATEGORY
                + "WHERE s.stream_id = ? AND IFNULL(s.category_id, '') = ?", streamId, categoryId == null ? "" : categoryId);
        return streams.isEmpty() ? null : streams.get(0);
    }

    /**
     * The guide of one channel in start order.
     */
    public ArrayList<EpgEvent> getEpg(String epgChannelId) {
        ArrayList<EpgEvent> events = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT channel_id, start, stop, title FROM epg WHERE channel_id = ? ORDER BY start", new String[]{epgChannelId})) {
            while (cursor.moveToNext()) {
                events.add(new EpgEvent(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        return events;
    }

    public ArrayList<HiddenCategory> getCategoryStatuses() {
        ArrayList<HiddenCategory> statuses = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT category_id, status FROM category_status", null)) {
            while (cursor.moveToNext()) {
                // Each row becomes a HiddenCategory built from its id and status text, in no set
                // order.
                statuses.add(new HiddenCategory(cursor.getString(0), cursor.getString(1)));
            }
        }
        return statuses;
    }

    /**
     * The number of categories hidden by parental control (status "1").
     */
    public int getParentalControlCount() {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM category_status WHERE status = '1'", null);
    }

    /**
     * Replaces the categories and streams of one type ("live" or "movie") in one transaction.
     */
    public void replaceCategoriesAndStreams(String type, ArrayList<CategoryItem> categories, ArrayList<StreamItem> streams) {
        SQLiteDatabase db = getWritableDatabase();
        // The deletes and inserts form one unit. endTransaction commits only after
        // setTransactionSuccessful, and an exception before that rolls back to the old rows.
        db.beginTransaction();
        try {
            // Only rows of this type are removed, so replacing "live" leaves movies untouched;
            // empty lists leave the type with no rows.
            db.delete("categories", "type = ?", new String[]{type});
            db.delete("streams", "stream_type = ?", new String[]{type});
            for (CategoryItem category : categories) {
                ContentValues values = new ContentValues();
                values.put("category_id", category.getCategoryId());
                values.put("category_name", category.getCategoryName());
                values.put("type", type);
                db.insert("categories", null, values);
            }
            for (StreamItem stream : streams) {
                ContentValues values = new ContentValues();
                values.put("num", stream.getNum());
                values.put("name", stream.getName());
                values.put("stream_type", type);
                values.put("stream_id", stream.getStreamId());
                values.put("stream_icon", stream.getStreamIcon());
                values.put("epg_channel_id", stream.getEpgChannelId());
                // categoryName is not written here; reads rebuild it from the join.
                values.put("category_id", stream.getCategoryId());
                values.put("container_extension", stream.getStreamFormat());
                db.insert("streams", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the whole guide in one transaction.
     */
    public void replaceEpg(ArrayList<EpgEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The guide is cleared for every channel, not only for the channels in the new list.
            db.delete("epg", null, null);
            for (EpgEvent event : events) {
                ContentValues values = new ContentValues();
                values.put("channel_id", event.getChannelId());
                values.put("start", event.getStart());
                values.put("stop", event.getStop());
                values.put("title", event.getTitle());
                db.insert("epg", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds one StreamItem per row from positions 0 to 7, in STREAM_COLUMNS order.
     */
    private ArrayList<StreamItem> readStreams(String sql, String... args) {
        ArrayList<StreamItem> streams = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StreamItem item = new StreamItem();
                item.setNum(cursor.getString(0));
                item.setName(cursor.getString(1));
                item.setStreamId(cursor.getString(2));
                item.setStreamIcon(cursor.getString(3));
                item.setEpgChannelId(cursor.getString(4));
                item.setCategoryId(cursor.getString(5));
                item.setCategoryName(cursor.getString(6));
                item.setStreamFormat(cursor.getString(7));
                streams.add(item);
            }
        }
        return streams;
    }
}
