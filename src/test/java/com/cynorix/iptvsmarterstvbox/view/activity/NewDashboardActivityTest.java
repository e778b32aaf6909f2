/*
 * Checks that the dashboard's recordings button opens the recording player on the first recording
 * by file name. The files are created before the dashboard is built, so they are already in the
 * folder when the button is clicked. The player receives that file's absolute path and index zero
 * as extras.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.view.vlcplayer.NSTVLCPlayerRecordingActivity;
import com.unloaded.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NewDashboardActivityTest {

    @Test
    public void recordingsStartsThePlayerOnTheFirstFile() throws Exception {
        File folder = ToastHelper.getRecordingsFolder();
        folder.mkdirs();
        // b.ts is created before a.ts, so expecting a.ts shows the list is ordered by name and not
        // by creation order.
        new File(folder, "b.ts").createNewFile();
        new File(folder, "a.ts").createNewFile();
        NewDashboardActivity activity = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        activity.findViewById(R.id.bt_recordings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NSTVLCPlayerRecordingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(folder, "a.ts").getAbsolutePath(), started.getStringExtra("VIDEO_PATH"));
        // The default of -1 makes a missing extra fail instead of passing as zero.
        assertEquals(0, started.getIntExtra("VIDEO_NUM", -1));
    }
}
