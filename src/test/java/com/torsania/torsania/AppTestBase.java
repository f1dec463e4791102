package com.torsania.torsania;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torsania.stubs.StubHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Starts each test as the app starts: a fresh process (no cached messenger defaults), the
 * contacts stand-in with the sample contacts, and the ad stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ContentResolver resolver;
    private ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws Exception {
        Field defaults = ContactFragment.class.getDeclaredField("defaultHash");
        defaults.setAccessible(true);
        defaults.set(null, null);
        resolver = StubHost.start().getContentResolver();
    }

    protected MainActivity startMain() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> list(activity).getChildCount() > 0);
        return activity;
    }

    /** Recreates the main activity from its saved state, as a screen rotation does. */
    protected MainActivity rotate() throws Exception {
        controller.recreate();
        StubHost.settle();
        return controller.get();
    }

    /** The fragments that the activity has added into the container with this id. */
    protected static List<Fragment> addedIn(MainActivity activity, int containerId) {
        List<Fragment> added = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && f.getId() == containerId) {
                added.add(f);
            }
        }
        return added;
    }

    protected static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        assertTrue("timed out", StubHost.idleUntil(done));
    }

    protected static void openTab(MainActivity activity, String tag) throws Exception {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        StubHost.settle();
    }

    protected static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    protected static View row(ListView list, String name) {
        return list.getChildAt(names(list).indexOf(name));
    }

    /** Taps a contact in the list and waits for its detail to load. */
    protected static void openDetail(MainActivity activity, String name) throws Exception {
        ListView list = list(activity);
        int position = names(list).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, 0);
        waitFor(() -> activity.findViewById(R.id.contact01) != null
                && activity.findViewById(R.id.contact01).hasOnClickListeners());
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected long contactId(String given) {
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"raw_contact_id"},
                "mimetype = ? AND data2 = ?", new String[]{
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, given}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Adds the data row that WhatsApp keeps for a contact's WhatsApp id; returns its URI. */
    protected android.net.Uri addWhatsappRow(String given, String whatsappId) {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, contactId(given));
        row.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp.profile");
        row.put(ContactsContract.Data.DATA1, whatsappId + "@s.whatsapp.net");
        return resolver.insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** The contact's stored com.torsania.im row as {wechat, skype, whatsapp, line}, or null. */
    protected String[] imRow(long contactId) {
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{"data5", "data6", "data7", "data8"},
                "mimetype = 'com.torsania.im' AND raw_contact_id = ?", new String[]{"" + contactId}, null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
        }
    }
}
