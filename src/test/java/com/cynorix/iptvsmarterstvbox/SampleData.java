/*
 * Test setup that starts a local panel HTTP server on a data folder and points the app's stored
 * account at it. startAccount only stores the address, port and credentials from
 * account.properties; startPanel also fixes the stream and time formats, then runs both
 * ToastHelper loaders in turn, waiting for each one's finishing toast.
 */
package com.cynorix.iptvsmarterstvbox;

import android.content.Context;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Starts the panel stand-in on its sample data, points the stored account at it and loads the
 * channels, movies and guide from it with the app's own loaders.
 */
public final class SampleData {

    private SampleData() {
    }

    /** Starts the panel stand-in on data and stores its address and account in loginPrefs. */
    public static HttpServer startAccount(Context context, File data, int port) throws Exception {
        HttpServer server = panel.PanelServer.start(port, data);
        Properties account = new Properties();
        try (Reader reader = new FileReader(new File(data, "account.properties"))) {
            account.load(reader);
        }
        // The stored port is the one the server reports, not the one requested, and commit writes
        // synchronously, so the loaders see it at once.
        context.getSharedPreferences("loginPrefs", 0).edit().putString("serverUrl", "127.0.0.1")
                .putString("serverPort", String.valueOf(server.getAddress().getPort()))
                .putString("username", account.getProperty("username")).putString("password", account.getProperty("password")).commit();
        return server;
    }

    public static HttpServer startPanel(Context context) throws Exception {
        return startPanel(context, new File("stubs/panel/data"), 0);
    }

    public static HttpServer startPanel(Context context, File data, int port) throws Exception {
        HttpServer server = startAccount(context, data, port);
        context.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "ts").commit();
        context.getSharedPreferences("timeFormat", 0).edit().putString("timeFormat", "HH:mm").commit();
        // Completion is detected by counting toasts from here: the channel loader must add one,
        // then the guide loader one more, before each wait returns.
        int shown = ShadowToast.shownToastCount();
        ToastHelper.loadChannelsAndVod(context);
        PlayerTestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown);
        ToastHelper.loadTvGuide(context);
        PlayerTestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown + 1);
        return server;
    }
}
