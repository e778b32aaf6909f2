/*
 * Robolectric tests of ToastHelper's panel loaders against a local server fed from
 * stubs/panel/data, checking what DatabaseHelper2 returns afterwards. @Before starts a fresh
 * server and account for each test and @After stops it, while load runs a loader and treats its
 * next toast as the result. The tests cover repeated loads, lookups by category, number and id,
 * the running programme with and without an EPG shift, failures that keep earlier data, and
 * uncategorised channels with guide order.
 */
package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.cynorix.iptvsmarterstvbox.SampleData;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PanelLoadingTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set to null once a test has stopped the server itself, so stopPanel does not stop it again.
     */
    private HttpServer server;

    @Before
    public void startPanel() throws Exception {
        startPanel(new File("stubs/panel/data"));
    }

    /**
     * Also used by a test that needs its own data; it overwrites server, so the running one must
     * be stopped first.
     */
    private void startPanel(File dataDir) throws Exception {
        server = SampleData.startAccount(app, dataDir, 0);
    }

    @After
    public void stopPanel() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs a loader and returns the toast it shows when it has finished. */
    private static String load(Consumer<Context> loader, Context context) {
        int shown = ShadowToast.shownToastCount();
        loader.accept(context);
        // Waits for any new toast, not a given text; the callers' assertions on the returned text
        // tell success from failure.
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> names(ArrayList<StreamItem> streams) {
        return streams.stream().map(StreamItem::getName).collect(Collectors.toList());
    }

    /**
     * Returns the title of the first event whose start and stop contain the present moment as
     * isCurrentProgram computes it, or null; because app is passed, a stored EPG shift changes the
     * answer.
     */
    private String currentTitle(ArrayList<EpgEvent> events) {
        for (EpgEvent event : events) {
            if (ToastHelper.isCurrentProgram(ToastHelper.parseTimestamp(event.getStart()), ToastHelper.parseTimestamp(event.getStop()), app)) {
                return event.getTitle();
            }
        }
        return null;
    }

    @Test
    public void loadingChannelsAndMoviesFillsTheReadersWithoutDuplicates() {
        assertEquals("Channels and movies loaded", load(ToastHelper::loadChannelsAndVod, app));
        // A second load must leave the same lists as one load, so reloading replaces rows instead
        // of adding them.
        assertEquals("Channels and movies loaded", load(ToastHelper::loadChannelsAndVod, app));

        DatabaseHelper2 db = new DatabaseHelper2(app);
        assertEquals(Arrays.asList("News and Sport", "Family"),
                db.getLiveCategories().stream().map(c -> c.getCategoryName()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Demo News", "Demo Sport"), names(db.getStreamsByCategory("1", "live")));
        // Category "0" returns every live channel, "-2" the uncategorised ones and "1" a single
        // real category.
        assertEquals(Arrays.asList("Demo News", "Demo Sport", "Demo Kids", "Demo Music"), names(db.getStreamsByCategory("0", "live")));
        assertEquals(Arrays.asList("Demo Music"), names(db.getStreamsByCategory("-2", "live")));
        assertEquals(Arrays.asList("Demo Sport"), names(db.getStreamsByNumber("2", "live")));
        // getStreamsById takes the panel's stream_id, while getStreamsByNumber takes the channel
        // number as a string.
        assertEquals(Arrays.asList("Demo Kids"), names(db.getStreamsById(103)));
        assertEquals("news.demo", db.getStreamsById(101).get(0).getEpgChannelId());
        ArrayList<StreamItem> movies = db.getStreamsByCategory("0", "movie");
        assertEquals(Arrays.asList("The Long Road", "Night Harbour", "A Quiet Laugh"), names(movies));
        assertEquals(Arrays.asList("mp4", "mkv", "avi"), movies.stream().map(StreamItem::getStreamFormat).collect(Collectors.toList()));
        assertEquals("Drama", movies.get(0).getCategoryName());
    }

    @Test
    public void loadingTheGuideFindsTheProgrammeRunningNowWithTheEpgShift() {
        assertEquals("TV guide loaded", load(ToastHelper::loadTvGuide, app));

        ArrayList<EpgEvent> news = new DatabaseHelper2(app).getEpg("news.demo");
        assertEquals(8, news.size());
        assertEquals("Headlines", news.get(0).getTitle());
        assertEquals("Business Hour", currentTitle(news));
        long start = ToastHelper.parseTimestamp(news.get(2).getStart());
        long stop = ToastHelper.parseTimestamp(news.get(2).getStop());
        int left = ToastHelper.getPercentageLeft(start, stop, app);
        // Expected value is (stop - now) * 100 / (stop - start) within 1, so 30 minutes left of a
        // 60-minute programme gives 50.
        assertEquals((stop - System.currentTimeMillis()) * 100 / (stop - start), left, 1);

        // With the shift set, the percentage for entry 1 must equal the unshifted one for entry 2,
        // so the shift moves the current programme and its progress alike.
        app.getSharedPreferences("loginPrefs", 0).edit().putString("selectedEPGShift", "1").commit();
        assertEquals("World Report", currentTitle(news));
        assertEquals(left, ToastHelper.getPercentageLeft(ToastHelper.parseTimestamp(news.get(1).getStart()),
                ToastHelper.parseTimestamp(news.get(1).getStop()), app), 1);
    }

    @Test
    public void aWrongPasswordOrAStoppedServerLeavesTheDatabaseAsItWas() {
        load(ToastHelper::loadChannelsAndVod, app);
        load(ToastHelper::loadTvGuide, app);

        // Two kinds of failure are tried: a rejected password, then an unreachable server after
        // the right password is restored.
        app.getSharedPreferences("loginPrefs", 0).edit().putString("password", "wrong").commit();
        assertEquals("Loading channels and movies failed", load(ToastHelper::loadChannelsAndVod, app));
        assertEquals("Loading the TV guide failed", load(ToastHelper::loadTvGuide, app));
        app.getSharedPreferences("loginPrefs", 0).edit().putString("password", "secret").commit();
        server.stop(0);
        server = null;
        assertEquals("Loading channels and movies failed", load(ToastHelper::loadChannelsAndVod, app));
        assertEquals("Loading the TV guide failed", load(ToastHelper::loadTvGuide, app));

        DatabaseHelper2 db = new DatabaseHelper2(app);
        // The counts match the first successful load, so the failed loads left the earlier rows in
        // place.
        assertEquals(4, db.getStreamCount("0", "live"));
        assertEquals(3, db.getStreamCount("0", "movie"));
        assertEquals(8, db.getEpg("news.demo").size());
    }

    @Test
    public void aNullOrMissingCategoryIsUncategorisedAndTheGuideComesInStartOrder() throws Exception {
        File data = temp.newFolder();
        // Only the live streams and the guide are replaced; the other files are copied from the
        // sample data.
        for (String name : new String[]{"account.properties", "live_categories.json", "vod_categories.json", "vod_streams.json"}) {
            Files.copy(new File("stubs/panel/data", name).toPath(), new File(data, name).toPath());
        }
        // A has category_id null and B has no category_id, and both must end in category -2, while
        // C stays in category 1.
        Files.write(new File(data, "live_streams.json").toPath(), ("[{\"num\": 1, \"name\": \"A\", \"stream_id\": 1, \"category_id\": null},"
                + " {\"num\": 2, \"name\": \"B\", \"stream_id\": 2}, {\"num\": 3, \"name\": \"C\", \"stream_id\": 3, \"category_id\": \"1\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // Later is listed before Sooner but starts after it, so the expected order checks that
        // getEpg returns events by start time, not file order.
        Files.write(new File(data, "guide.xml").toPath(), ("<tv><programme start=\"+60\" stop=\"+120\" channel=\"a\"><title>Later</title></programme>"
                + "<programme start=\"+0\" stop=\"+60\" channel=\"a\"><title>Sooner</title></programme></tv>").getBytes(StandardCharsets.UTF_8));
        server.stop(0);
        startPanel(data);

        load(ToastHelper::loadChannelsAndVod, app);
        load(ToastHelper::loadTvGuide, app);

        DatabaseHelper2 db = new DatabaseHelper2(app);
        assertEquals(Arrays.asList("A", "B"), names(db.getStreamsByCategory("-2", "live")));
        assertEquals(Arrays.asList("Sooner", "Later"),
                db.getEpg("a").stream().map(EpgEvent::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void aServerStoredWithItsSchemeGivesOneScheme() {
        assertEquals("https://example.com:8080/live/u/p/", ToastHelper.prepareStreamUrl("http://https://example.com:8080/live/u/p/"));
        assertEquals("http://127.0.0.1:8080/live/u/p/", ToastHelper.prepareStreamUrl("http://127.0.0.1:8080/live/u/p/"));
    }
}
