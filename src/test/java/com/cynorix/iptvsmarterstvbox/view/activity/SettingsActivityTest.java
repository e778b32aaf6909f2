/*
 * Reaches Settings the way a user does: the dashboard's Settings button produces an Intent, and
 * that same Intent builds SettingsActivity. The test types a value into every text field and
 * clears the subtitles box, then saves. It checks that the values landed in several preference
 * files: loginPrefs, timeFormat and auto_start. It then opens Settings a second time to prove the
 * screen reads those preferences back into its fields.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.unloaded.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * FIELDS and VALUES are parallel arrays: VALUES[i] is typed into the view with id FIELDS[i],
     * so both must keep the same length and order.
     */
    private static final int[] FIELDS = {R.id.et_server_url, R.id.et_server_port, R.id.et_username, R.id.et_password,
            R.id.et_epg_shift, R.id.et_stream_format, R.id.et_time_format};
    private static final String[] VALUES = {"127.0.0.1", "8080", "demo", "secret", "1", "ts", "hh:mm a"};

    /** Opens Settings as the user does, with the dashboard's Settings button. */
    private static Activity openSettings() {
        Activity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.bt_settings).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // Building from the captured Intent keeps whatever extras the dashboard put on it.
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    @Test
    public void savesTheSettingsAndShowsThemAgain() {
        Activity settings = openSettings();
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) settings.findViewById(FIELDS[i])).setText(VALUES[i]);
        }
        ((CheckBox) settings.findViewById(R.id.cb_subtitles)).setChecked(false);
        settings.findViewById(R.id.bt_save).performClick();

        // Saving finishes the screen, so the test checks isFinishing rather than any later state.
        assertTrue(settings.isFinishing());
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        SharedPreferences loginPrefs = settings.getSharedPreferences("loginPrefs", 0);
        assertEquals("127.0.0.1", loginPrefs.getString("serverUrl", null));
        assertEquals("8080", loginPrefs.getString("serverPort", null));
        assertEquals("secret", loginPrefs.getString("password", null));
        assertEquals("1", loginPrefs.getString("selectedEPGShift", null));
        assertEquals("hh:mm a", settings.getSharedPreferences("timeFormat", 0).getString("timeFormat", null));
        // The default is true, so this passes only if false was really stored.
        assertFalse(settings.getSharedPreferences("auto_start", 0).getBoolean("subtitle_active", true));

        // A new activity rather than the finished one, so the fields can only hold these values if
        // they were read back from storage.
        Activity reopened = openSettings();
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(VALUES[i], ((EditText) reopened.findViewById(FIELDS[i])).getText().toString());
        }
        assertFalse(((CheckBox) reopened.findViewById(R.id.cb_subtitles)).isChecked());
    }
}
