package com.cynorix.iptvsmarterstvbox.view.adapter;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.StreamItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {

    @Test
    public void filterMatchesAnyPartOfTheNameInAnyCaseAndAnEmptyQueryShowsAllAgain() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<StreamItem> streams = new ArrayList<>();
        for (String name : new String[]{"Demo News", "Demo Sport", "Newsroom"}) {
            StreamItem item = new StreamItem();
            item.setName(name);
            streams.add(item);
        }
        ChannelAdapter adapter = new ChannelAdapter(app, streams);
        TextView noRecord = new TextView(app);
        adapter.setNoRecordView(noRecord);
        adapter.getFilter().filter("NEWS");
        waitFor(() -> adapter.getCount() == 2);
        assertEquals("Newsroom", adapter.getFilteredStreams().get(1).getName());
        assertEquals(View.GONE, noRecord.getVisibility());
        adapter.getFilter().filter("");
        waitFor(() -> adapter.getCount() == 3);
    }
}
