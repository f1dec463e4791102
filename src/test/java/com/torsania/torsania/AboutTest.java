package com.torsania.torsania;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torsania.stubs.StubHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The about pages, and help from the how-to button. */
public class AboutTest extends AppTestBase {

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    private static boolean showsPage(ViewPager pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof TextView && ((TextView) page).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aboutPagesSwipeAndHelpOpensAndReturns() throws Exception {
        MainActivity activity = startMain();
        openTab(activity, "about");
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertTrue(showsPage(pager(activity), "About, page 1 of 3"));
        pager(activity).setCurrentItem(2);
        StubHost.settle();
        assertTrue(showsPage(pager(activity), "About, page 3 of 3"));

        activity.findViewById(R.id.howtoButton).performClick();
        StubHost.settle();
        assertEquals(6, pager(activity).getAdapter().getCount());
        assertTrue(showsPage(pager(activity), "Help, page 1 of 6"));

        activity.findViewById(R.id.howtoButton).performClick();
        StubHost.settle();
        assertEquals(3, pager(activity).getAdapter().getCount());
    }
}
