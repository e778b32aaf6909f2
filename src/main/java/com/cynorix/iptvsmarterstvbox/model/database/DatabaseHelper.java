/*
 * Keeps the user's own lists in a SQLite file separate from the panel data: favourites and
 * recently watched channels, each row holding a stream id, a category id and a stream type. The
 * tables have no keys, so nothing prevents duplicate rows, and order comes from rowid, which
 * follows insertion. The queries match a null category id as "", so passing null finds rows stored
 * with null.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.model.FavouriteItem;
import com.cynorix.iptvsmarterstvbox.model.LocalChannel;

import java.util.ArrayList;

/**
 * The user's favourites and recently watched channels, by stream type ("live", "movie").
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The database file "iptv_user.db" at version 1; SQLiteOpenHelper calls onCreate the first
        // time it is opened.
        super(context, "iptv_user.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favourites (stream_id INTEGER, category_id TEXT, type TEXT)");
        db.execSQL("CREATE TABLE recent_channels (stream_id INTEGER, category_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addToFavourite(FavouriteItem item, String type) {
        ContentValues values = new ContentValues();
        values.put("stream_id", item.getStreamId());
        values.put("category_id", item.getCategoryId());
        values.put("type", type);
        // Each call inserts a new row, even when the same stream, category and type are already
        // stored.
        getWritableDatabase().insert("favourites", null, values);
    }

    public void deleteFavourite(int streamId, String categoryId, String type) {
        // IFNULL turns a stored null category into "", and a null argument becomes "" too, so null
        // and "" match each other; every matching duplicate is removed.
        getWritableDatabase().delete("favourites", "stream_id = ? AND IFNULL(category_id, '') = ? AND type = ?",
                new String[]{String.valueOf(streamId), categoryId == null ? "" : categoryId, type});
    }

    public ArrayList<FavouriteItem> checkFavourite(int streamId, String categoryId, String type) {
        // An empty result means the stream is not a favourite in that category and type.
        return readFavourites("SELECT stream_id, category_id FROM favourites WHERE stream_id = ? "
                        + "AND IFNULL(category_id, '') = ? AND type = ?",
                String.valueOf(streamId), categoryId == null ? "" : categoryId, type);
    }

    public ArrayList<FavouriteItem> getAllFavourites(String type) {
        // rowid order is the order in which favourites were added.
        return readFavourites("SELECT stream_id, category_id FROM favourites WHERE type = ? ORDER BY rowid", type);
    }

    /**
     * The recently watched channels of a type, the latest first.
     */
    public ArrayList<LocalChannel> getRecentChannels(String type) {
        ArrayList<LocalChannel> channels = new ArrayList<>();
        // rowid DESC puts the last inserted row first.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT stream_id, category_id FROM recent_channels WHERE type = ? ORDER BY rowid DESC", new String[]{type})) {
            while (cursor.moveToNext()) {
                channels.add(new LocalChannel(cursor.getInt(0), cursor.getString(1)));
            }
        }
        return channels;
    }

    /**
     * Each query must select stream_id and then category_id, the column positions read below.
     */
    private ArrayList<FavouriteItem> readFavourites(String sql, String... args) {
        ArrayList<FavouriteItem> favourites = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                FavouriteItem item = new FavouriteItem();
                item.setStreamId(cursor.getInt(0));
                item.setCategoryId(cursor.getString(1));
                favourites.add(item);
            }
        }
        return favourites;
    }
}
