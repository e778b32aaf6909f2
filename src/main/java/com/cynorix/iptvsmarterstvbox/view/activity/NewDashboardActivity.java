/*
 * Launcher screen that sends five buttons to one click handler, which routes each to a player or
 * to the settings screen. The live and movie buttons read stored streams through DatabaseHelper2
 * and pass the first stream's number and id as extras, so what a player opens follows the database
 * order. The recordings button lists the recordings folder through ToastHelper and starts no
 * player when it is empty.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerVODActivity;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerRecordingActivity;
import com.unloaded.android.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: one button for each player screen.
 */
public class NewDashboardActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        // The activity is the listener for every button, and onClick tells them apart by view id,
        // so a new button also needs a case there.
        findViewById(R.id.bt_live_tv).setOnClickListener(this);
        findViewById(R.id.bt_movies).setOnClickListener(this);
        findViewById(R.id.bt_live_full_screen).setOnClickListener(this);
        findViewById(R.id.bt_recordings).setOnClickListener(this);
        findViewById(R.id.bt_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_live_tv:
            case R.id.bt_live_full_screen:
                // All channels, starting at the first one (0s when none are loaded).
                ArrayList<StreamItem> channels = new DatabaseHelper2(this).getStreamsByCategory("0", "live");
                // Both live buttons share this code; only the target player class differs, picked
                // by which id was clicked.
                Intent live = new Intent(this, view.getId() == R.id.bt_live_tv ? NSTVLCPlayerSkyActivity.class : NSTVLCPlayerEPGActivity.class);
                live.putExtra("OPENED_CAT_ID", 0);
                // getNum and getStreamId are strings, so a value that is not a whole number makes
                // parseInt throw before any activity starts.
                live.putExtra("VIDEO_NUM", channels.isEmpty() ? 0 : Integer.parseInt(channels.get(0).getNum()));
                live.putExtra("OPENED_STREAM_ID", channels.isEmpty() ? 0 : Integer.parseInt(channels.get(0).getStreamId()));
                startActivity(live);
                break;
            case R.id.bt_movies:
                // The first movie; with none the player shows its no-channel text.
                ArrayList<StreamItem> movies = new DatabaseHelper2(this).getStreamsByCategory("0", "movie");
                Intent movie = new Intent(this, NSTVLCPlayerVODActivity.class);
                // Unlike the live case, no zero defaults are put here, so with no movies the
                // player gets no VIDEO_NUM or OPENED_STREAM_ID extras at all.
                if (!movies.isEmpty()) {
                    movie.putExtra("VIDEO_NUM", Integer.parseInt(movies.get(0).getNum()));
                    movie.putExtra("OPENED_STREAM_ID", Integer.parseInt(movies.get(0).getStreamId()));
                }
                startActivity(movie);
                break;
            case R.id.bt_recordings:
                // The player needs a recording to start on.
                File[] recordings = ToastHelper.getRecordingFiles();
                // A null result and an empty array are handled alike: a toast is shown and the
                // switch ends without starting anything.
                if (recordings == null || recordings.length == 0) {
                    ToastHelper.showToast(this, getString(R.string.no_recordings));
                    break;
                }
                Intent intent = new Intent(this, NSTVLCPlayerRecordingActivity.class);
                intent.putExtra("VIDEO_NUM", 0);
                // VIDEO_NUM 0 matches the path sent, the first file in the array as returned.
                intent.putExtra("VIDEO_PATH", recordings[0].getAbsolutePath());
                startActivity(intent);
                break;
            case R.id.bt_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }
}
