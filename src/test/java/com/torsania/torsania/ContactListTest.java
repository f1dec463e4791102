package com.torsania.torsania;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.torsania.stubs.StubHost;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Start, contact list, search, messenger toggles, SMS and favourites. */
public class ContactListTest extends AppTestBase {

    private static float[] alphas(View row) {
        float[] a = new float[4];
        int[] ids = {R.id.wechatButton, R.id.skypeButton, R.id.whatsappButton, R.id.lineButton};
        for (int i = 0; i < 4; i++) {
            a[i] = row.findViewById(ids[i]).getAlpha();
        }
        return a;
    }

    /** Waits until the list has taken a new cursor from its loader, as after a change. */
    private static void waitForReload(MainActivity activity) throws Exception {
        Cursor before = ((CursorAdapter) list(activity).getAdapter()).getCursor();
        waitFor(() -> ((CursorAdapter) list(activity).getAdapter()).getCursor() != before);
        StubHost.settle();
    }

    /** The width of the image a row shows: the placeholder is 64 px wide, the sample photo 96. */
    private static int photoWidth(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
        d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
        return ((BitmapDrawable) d).getBitmap().getWidth();
    }

    @Test
    public void startShowsTheContactsTabWithTheProvidersContacts() throws Exception {
        MainActivity activity = startMain();
        assertEquals(Arrays.asList("Alice Anders", "Bob Brown", "Carol Clark"), names(list(activity)));
    }

    @Test
    public void listShowsStoredStatesOrInstalledDefaults() throws Exception {
        StubHost.install("com.skype.raider");
        ListView list = list(startMain());
        // Alice's stored row: wechat, skype, whatsapp on, line off.
        assertArrayEquals(new float[]{1f, 1f, 1f, .3f}, alphas(row(list, "Alice Anders")), 0.01f);
        // Bob has no row: only the installed Skype is on.
        assertArrayEquals(new float[]{.3f, 1f, .3f, .3f}, alphas(row(list, "Bob Brown")), 0.01f);
        // Bob has no photo and keeps the placeholder; Alice's photo replaces it.
        waitFor(() -> photoWidth(row(list, "Alice Anders")) == 96);
        assertEquals(64, photoWidth(row(list, "Bob Brown")));
    }

    @Test
    public void searchFiltersAndHighlightsThenClearingShowsAll() throws Exception {
        MainActivity activity = startMain();
        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        search.setQuery("ar", false);
        waitFor(() -> list(activity).getChildCount() == 1);
        assertEquals(Arrays.asList("Carol Clark"), names(list(activity)));
        Spanned name = (Spanned) ((TextView) list(activity).getChildAt(0).findViewById(R.id.text1)).getText();
        TextAppearanceSpan[] spans = name.getSpans(0, name.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, name.getSpanStart(spans[0]));
        assertEquals(3, name.getSpanEnd(spans[0]));

        search.setQuery("", false);
        waitFor(() -> list(activity).getChildCount() == 3);
    }

    @Test
    public void toggleInsertsThenUpdatesTheImRow() throws Exception {
        MainActivity activity = startMain();
        long bob = contactId("Bob");
        row(list(activity), "Bob Brown").findViewById(R.id.wechatButton).performClick();
        assertEquals(1f, row(list(activity), "Bob Brown").findViewById(R.id.wechatButton).getAlpha(), 0.01f);
        assertArrayEquals(new String[]{"on:none", "off:none", "off:none", "off:none"}, imRow(bob));

        waitForReload(activity);
        row(list(activity), "Bob Brown").findViewById(R.id.wechatButton).performClick();
        assertArrayEquals(new String[]{"off:none", "off:none", "off:none", "off:none"}, imRow(bob));
        waitForReload(activity);
        assertEquals(.3f, row(list(activity), "Bob Brown").findViewById(R.id.wechatButton).getAlpha(), 0.01f);
    }

    @Test
    public void toggleThatTheProviderRefusesShowsAnErrorDialog() throws Exception {
        MainActivity activity = startMain();
        View bob = row(list(activity), "Bob Brown");
        resolver.delete(ContactsContract.Contacts.getLookupUri(contactId("Bob"), "" + contactId("Bob")), null, null);
        bob.findViewById(R.id.wechatButton).performClick();
        assertEquals(.3f, bob.findViewById(R.id.wechatButton).getAlpha(), 0.01f);
        assertEquals("Error", shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void messageIconListsNumbersAndOpensSms() throws Exception {
        MainActivity activity = startMain();
        row(list(activity), "Bob Brown").findViewById(R.id.messageButton).performClick();
        ListView numbers = latestDialog().getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        assertEquals("+15550103", numbers.getAdapter().getItem(1));
        shadowOf(latestDialog()).clickOnItem(1);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+15550103", sms.getDataString());
    }

    @Test
    public void favoritesTabListsOnlyStarredContacts() throws Exception {
        MainActivity activity = startMain();
        openTab(activity, "favorites");
        waitFor(() -> list(activity).getChildCount() > 0);
        assertEquals(Arrays.asList("Alice Anders"), names(list(activity)));
    }

    @Test
    public void tabVisitsAndRotationLeaveOneListInTheContainer() throws Exception {
        MainActivity activity = startMain();
        openTab(activity, "favorites");
        openTab(activity, "contacts");
        assertEquals(1, addedIn(activity, R.id.contact_container).size());
        MainActivity rotated = rotate();
        assertEquals(1, addedIn(rotated, R.id.contact_container).size());
        waitFor(() -> names(list(rotated)).equals(Arrays.asList("Alice Anders", "Bob Brown", "Carol Clark")));
    }
}
