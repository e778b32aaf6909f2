package com.cynorix.iptvsmarterstvbox;

import android.content.Context;

import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEvent;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the panel stand-in, points the stored account at it and fills the database with its
 * sample live categories, channels and guide (what the loaders would fetch).
 */
public final class SampleData {

    private static final File DATA = new File("stubs/panel/data");

    private SampleData() {
    }

    public static HttpServer startPanel(Context context) throws Exception {
        HttpServer server = panel.PanelServer.start(0, DATA);
        context.getSharedPreferences("loginPrefs", 0).edit().putString("serverUrl", "127.0.0.1")
                .putString("serverPort", String.valueOf(server.getAddress().getPort()))
                .putString("username", "demo").putString("password", "secret").apply();
        context.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "ts").apply();
        context.getSharedPreferences("timeFormat", 0).edit().putString("timeFormat", "HH:mm").apply();
        ArrayList<CategoryItem> categories = new ArrayList<>();
        JSONArray json = new JSONArray(read("live_categories.json"));
        for (int i = 0; i < json.length(); i++) {
            CategoryItem category = new CategoryItem();
            category.setCategoryId(json.getJSONObject(i).getString("category_id"));
            category.setCategoryName(json.getJSONObject(i).getString("category_name"));
            categories.add(category);
        }
        ArrayList<StreamItem> streams = new ArrayList<>();
        json = new JSONArray(read("live_streams.json"));
        for (int i = 0; i < json.length(); i++) {
            JSONObject o = json.getJSONObject(i);
            StreamItem stream = new StreamItem();
            stream.setNum(o.getString("num"));
            stream.setName(o.getString("name"));
            stream.setStreamId(o.getString("stream_id"));
            stream.setStreamIcon(o.getString("stream_icon"));
            stream.setEpgChannelId(o.getString("epg_channel_id"));
            stream.setCategoryId(o.getString("category_id"));
            streams.add(stream);
        }
        DatabaseHelper2 db = new DatabaseHelper2(context);
        db.replaceCategoriesAndStreams("live", categories, streams);
        // guide.xml's times are minutes from the start of the current UTC hour
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        DateTimeFormatter xmltv = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        ArrayList<EpgEvent> guide = new ArrayList<>();
        Matcher m = Pattern.compile("start=\"([+-]?\\d+)\" stop=\"([+-]?\\d+)\" channel=\"([^\"]+)\"><title>([^<]*)")
                .matcher(read("guide.xml"));
        while (m.find()) {
            guide.add(new EpgEvent(m.group(3), hour.plusMinutes(Long.parseLong(m.group(1))).format(xmltv),
                    hour.plusMinutes(Long.parseLong(m.group(2))).format(xmltv), m.group(4)));
        }
        db.replaceEpg(guide);
        db.close();
        return server;
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), "UTF-8");
    }
}
