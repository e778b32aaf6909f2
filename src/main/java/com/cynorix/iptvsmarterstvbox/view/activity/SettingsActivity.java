/*
 * Form that copies account and playback settings from four SharedPreferences files into its views
 * and writes them back when Save is pressed. LOGIN_FIELDS and LOGIN_KEYS are parallel arrays, so
 * onCreate and save walk them by the same index, while the other three settings each live in a
 * file named like their key. save ends by closing the screen.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.unloaded.android.R;

/**
 * The account and the playback settings, stored where the players read them.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Entry i here pairs with entry i of LOGIN_KEYS; reorder or extend both together, or fields
     * load and save under the wrong key.
     */
    private static final int[] LOGIN_FIELDS = {R.id.et_server_url, R.id.et_server_port, R.id.et_username,
            R.id.et_password, R.id.et_epg_shift};
    private static final String[] LOGIN_KEYS = {"serverUrl", "serverPort", "username", "password", "selectedEPGShift"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", 0);
        // A key never stored shows as an empty field.
        for (int i = 0; i < LOGIN_FIELDS.length; i++) {
            ((EditText) findViewById(LOGIN_FIELDS[i])).setText(loginPrefs.getString(LOGIN_KEYS[i], ""));
        }
        ((EditText) findViewById(R.id.et_stream_format)).setText(getSharedPreferences("allowedFormat", 0).getString("allowedFormat", "ts"));
        ((EditText) findViewById(R.id.et_time_format)).setText(getSharedPreferences("timeFormat", 0).getString("timeFormat", "HH:mm"));
        ((CheckBox) findViewById(R.id.cb_subtitles)).setChecked(getSharedPreferences("auto_start", 0).getBoolean("subtitle_active", true));
        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    private void save() {
        SharedPreferences.Editor loginEditor = getSharedPreferences("loginPrefs", 0).edit();
        for (int i = 0; i < LOGIN_FIELDS.length; i++) {
            loginEditor.putString(LOGIN_KEYS[i], text(LOGIN_FIELDS[i]));
        }
        // apply writes to disk in the background, so finish below does not wait for it.
        loginEditor.apply();
        getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", text(R.id.et_stream_format)).apply();
        getSharedPreferences("timeFormat", 0).edit().putString("timeFormat", text(R.id.et_time_format)).apply();
        getSharedPreferences("auto_start", 0).edit()
                .putBoolean("subtitle_active", ((CheckBox) findViewById(R.id.cb_subtitles)).isChecked()).apply();
        ToastHelper.showToast(this, getString(R.string.settings_saved));
        finish();
    }

    private String text(int id) {
        // Values are trimmed, so spaces around a server address or port never reach the stored
        // settings; an empty field stores an empty string.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
