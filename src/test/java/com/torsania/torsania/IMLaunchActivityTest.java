package com.torsania.torsania;

import android.content.Intent;
import android.net.Uri;

import com.torsania.stubs.StubHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a messenger by intent. */
public class IMLaunchActivityTest extends AppTestBase {

    private static Intent open(int type, String account) {
        Intent intent = new Intent().putExtra(IMLaunchActivity.IMTYPE, type).putExtra(IMLaunchActivity.IMACCOUNT, account);
        IMLaunchActivity activity = Robolectric.buildActivity(IMLaunchActivity.class, intent).setup().get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensEachMessengerAndHasItsMenu() throws Exception {
        StubHost.install("com.tencent.mm");
        StubHost.install("jp.naver.line.android");
        Uri whatsappRow = addWhatsappRow("Bob", "15550102");

        assertEquals("com.tencent.mm", open(IMLaunchActivity.IMTYPE_WECHAT, null).getComponent().getPackageName());
        assertEquals("skype:bob.skype?chat", open(IMLaunchActivity.IMTYPE_SKYPE, "bob.skype").getDataString());
        assertEquals("content://com.android.contacts/data/" + whatsappRow.getLastPathSegment(),
                open(IMLaunchActivity.IMTYPE_WHATSAPP, "15550102").getDataString());
        assertEquals("jp.naver.line.android", open(IMLaunchActivity.IMTYPE_LINE, null).getComponent().getPackageName());

        IMLaunchActivity activity = Robolectric.buildActivity(IMLaunchActivity.class,
                new Intent().putExtra(IMLaunchActivity.IMTYPE, 0)).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
