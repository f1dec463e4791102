package com.torsania.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torsania.torsania.MainActivity;
import com.torsania.torsania.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's runner (see README): starts the manifest's launcher activity under
 * Robolectric with the stand-ins and the sample contacts, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        StubHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        StubHost.idleUntil(() -> list.getChildCount() > 0);

        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.append("  ").append(((TextView) row.findViewById(R.id.text1)).getText()).append('\n');
        }
        // Robolectric's TabHost keeps the tabs' labels in their specs, not in views: each tab is
        // opened once to read its label, then the Contacts tab again.
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        String[] labels = new String[4];
        for (int i = labels.length - 1; i >= 0; i--) {
            tabHost.setCurrentTab(i);
            labels[i] = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel();
        }
        StubHost.settle();
        String screen = "\n== " + activity.getString(R.string.app_name) + " ==\nTabs: ["
                + String.join("] [", labels) + "], showing " + labels[0] + ":\n" + names;
        System.out.println(screen);
    }
}
