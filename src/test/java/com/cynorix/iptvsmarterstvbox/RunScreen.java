package com.cynorix.iptvsmarterstvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import org.robolectric.RuntimeEnvironment;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as its user would, under Robolectric (the Android host here), and writes a
 * screenshot of what it shows to target/screen-NAME.png. Not part of the test suite; run it with
 * {@code mvn test -Dtest=RunScreen [-Dscreen=CLASS] [-Dextras=KEY=VALUE,...] [-Dclick=ID,...]
 * [-Drecordings=FILE,...] [-Dwait=MS] [-Dpanel] [-Dkeys=NAME,...] [-Dqualifiers=Q]}. Numeric extra
 * values are passed as ints, "s:VALUE" as a string; a click ID:ROW clicks a list's row. -Dpanel
 * starts the panel stand-in with the account pointed at it and its sample live data loaded; -Dkeys
 * presses keys (KeyEvent names without "KEYCODE_") after the clicks; -Dqualifiers sets the device,
 * e.g. w1280dp-h720dp-land.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        if (System.getProperty("panel") != null) {
            SampleData.startPanel(app);
        }
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        for (String path : System.getProperty("recordings", "").split(",")) {
            if (!path.isEmpty()) {
                ToastHelper.getRecordingsFolder().mkdirs();
                File source = new File(path);
                Files.copy(source.toPath(), new File(ToastHelper.getRecordingsFolder(), source.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String screen = System.getProperty("screen", "view.activity.NewDashboardActivity");
        Intent intent = new Intent().setClassName(app, screen.startsWith("com.") ? screen : "com.cynorix.iptvsmarterstvbox." + screen);
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value.startsWith("s:") ? value.substring(2) : value);
                }
            }
        }
        long wait = Long.parseLong(System.getProperty("wait", "3000"));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(wait);
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            String[] idAndRow = id.split(":");
            View view = activity.findViewById(activity.getResources().getIdentifier(idAndRow[0], "id", activity.getPackageName()));
            System.out.println("click " + id + (view == null ? ": no such view" : ""));
            if (view instanceof AdapterView && idAndRow.length > 1) {
                AdapterView<?> list = (AdapterView<?>) view;
                int row = Integer.parseInt(idAndRow[1]);
                list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
            } else if (view != null) {
                view.performClick();
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                activity = Robolectric.buildActivity(next, started).setup().get();
            }
            settle(wait);
        }
        for (String key : System.getProperty("keys", "").split(",")) {
            if (!key.isEmpty()) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                settle(wait);
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + activity.getClass().getName() + ", toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** Runs the main looper for ms of clock time, giving the libVLC stand-in's thread real time too. */
    private static void settle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 100) {
            Thread.sleep(20);
            PlayerTestSupport.advance(100);
        }
    }
}
