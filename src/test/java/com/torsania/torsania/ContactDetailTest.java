package com.torsania.torsania;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torsania.stubs.StubHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact detail, call, and the messenger buttons. */
public class ContactDetailTest extends AppTestBase {

    private static String text(MainActivity activity, int rowId, int viewId) {
        return ((TextView) activity.findViewById(rowId).findViewById(viewId)).getText().toString();
    }

    private static boolean enabled(MainActivity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void detailShowsNamesRowsPhotoAndMessengerStates() throws Exception {
        MainActivity activity = startMain();
        openDetail(activity, "Alice Anders");
        assertEquals("Alice", text(activity, R.id.firstName, R.id.value));
        assertEquals("Anders", text(activity, R.id.lastName, R.id.value));
        ListView rows = (ListView) activity.findViewById(R.id.listView);
        assertEquals(3, rows.getAdapter().getCount());
        String[][] expected = {{"Mobile", "+15550101"}, {"Home", "1 Main Street, Springfield"},
                {"Home", "alice@example.com"}};
        for (int i = 0; i < 3; i++) {
            @SuppressWarnings("unchecked")
            java.util.Map<String, String> row = (java.util.Map<String, String>) rows.getAdapter().getItem(i);
            assertEquals(expected[i][0], row.get("label"));
            assertEquals(expected[i][1], row.get("value"));
        }
        waitFor(() -> ((ImageButton) activity.findViewById(R.id.imageButton)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.imageButton)).getDrawable())
                .getBitmap().getWidth() == 96);
        assertTrue(enabled(activity, R.id.contact01));
        assertTrue(enabled(activity, R.id.contact02));
        assertTrue(enabled(activity, R.id.contact03));
        assertFalse(enabled(activity, R.id.contact04));

        activity.onBackPressed();
        waitFor(() -> list(activity) != null && list(activity).getChildCount() == 3);
    }

    @Test
    public void rotationKeepsTheDetailOfTheSameContact() throws Exception {
        openDetail(startMain(), "Alice Anders");
        MainActivity rotated = rotate();
        waitFor(() -> rotated.findViewById(R.id.contact01) != null
                && rotated.findViewById(R.id.contact01).hasOnClickListeners());
        assertEquals("Alice", text(rotated, R.id.firstName, R.id.value));
        assertEquals(1, addedIn(rotated, R.id.contact_container).size());
    }

    @Test
    public void tappingAPhoneRowCalls() throws Exception {
        MainActivity activity = startMain();
        openDetail(activity, "Alice Anders");
        ListView rows = (ListView) activity.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550101", call.getDataString());
    }

    @Test
    public void messengerButtonsOpenTheAppsOrTheMarket() throws Exception {
        StubHost.install("com.tencent.mm");
        StubHost.install("com.skype.raider");
        StubHost.install("com.whatsapp");
        Uri row = addWhatsappRow("Alice", "15550101");
        MainActivity activity = startMain();
        openDetail(activity, "Alice Anders");

        activity.findViewById(R.id.contact01).performClick();
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        activity.findViewById(R.id.contact02).performClick();
        assertEquals("skype:alice.skype?chat", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.contact03).performClick();
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.android.contacts/data/" + row.getLastPathSegment(), whatsapp.getDataString());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        activity.findViewById(R.id.contact04).performClick();
        assertEquals("market://details?id=jp.naver.line.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void whatsappIdWithNoMatchingRowShowsTheWrongIdDialog() throws Exception {
        StubHost.install("com.whatsapp");
        MainActivity activity = startMain();
        openDetail(activity, "Alice Anders");
        activity.findViewById(R.id.contact03).performClick();
        assertEquals(activity.getString(R.string.wrong_contact_id), shadowOf(latestDialog()).getMessage());
    }
}
