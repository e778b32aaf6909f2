package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.unloaded.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordingPlayerTest {

    private File first;
    private File second;

    @Before
    public void makeRecordings() throws Exception {
        File folder = ToastHelper.getRecordingsFolder();
        folder.mkdirs();
        first = new File(folder, "a.ts");
        second = new File(folder, "b.ts");
        for (File f : new File[]{first, second}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(1);
            }
        }
    }

    private NSTVLCPlayerRecordingActivity start(String path) {
        Intent intent = new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", path);
        ActivityController<NSTVLCPlayerRecordingActivity> controller =
                Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void playsTheFileAndMovesToTheNext() {
        NSTVLCPlayerRecordingActivity activity = start(first.getAbsolutePath());
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(first.getAbsolutePath(), activity.vlcPlayer.mediaPlayer.getMedia().getLocation());

        activity.showControls();
        activity.findViewById(R.id.exo_next).performClick();
        advance(1500);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(second.getAbsolutePath(), activity.vlcPlayer.mediaPlayer.getMedia().getLocation());
        advance(5000);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(second.getAbsolutePath(), activity.vlcPlayer.mediaPlayer.getMedia().getLocation());
    }
}
