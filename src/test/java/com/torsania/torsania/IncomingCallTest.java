package com.torsania.torsania;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsania.stubs.AdBackendStub;
import com.torsania.stubs.StubHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The incoming-call overlay, a missed call, and the overlay's ad. */
public class IncomingCallTest extends AppTestBase {

    private static void phoneState(String state, String number) throws Exception {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        StubHost.settle();
    }

    /** A ringing call reaches CallReceiver; the host builds the service it starts. */
    private static ServiceController<FloatingWindowService> ring(String number) throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        ServiceController<FloatingWindowService> service = StubHost.startRecordedService();
        StubHost.settle();
        return service;
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static View overlay() {
        return windows().get(windows().size() - 1);
    }

    @After
    public void hangUp() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void overlayShowsTheCallerAndTheirMessengers() throws Exception {
        ServiceController<FloatingWindowService> service = ring("+15550101");
        View overlay = overlay();
        assertEquals("Alice Anders", ((TextView) overlay.findViewById(R.id.textView)).getText().toString());
        assertEquals(96, ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
        assertTrue(overlay.findViewById(R.id.wechatButton).isEnabled());
        assertTrue(overlay.findViewById(R.id.whatsappButton).isEnabled());
        assertFalse(overlay.findViewById(R.id.lineButton).isEnabled());

        overlay.findViewById(R.id.declineButton).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void unknownNumberShowsTheNumberAndAnswerCloses() throws Exception {
        ServiceController<FloatingWindowService> service = ring("+15559999");
        assertEquals("+15559999", ((TextView) overlay().findViewById(R.id.textView)).getText().toString());
        assertFalse(overlay().findViewById(R.id.wechatButton).isEnabled());
        overlay().findViewById(R.id.answerButton).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void messengerButtonOpensTheChatAndClosesTheOverlay() throws Exception {
        StubHost.install("com.skype.raider");
        ServiceController<FloatingWindowService> service = ring("+15550101");
        overlay().findViewById(R.id.skypeButton).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("skype:alice.skype?chat", chat.getDataString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void missedCallStopsTheOverlay() throws Exception {
        ServiceController<FloatingWindowService> service = ring("+15550102");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    private static double exposureCount(AdBackendStub ads) {
        List<JSONObject> exposures = ads.find("Exposure");
        return exposures.isEmpty() ? 0 : exposures.get(0).optDouble("count");
    }

    @Test
    public void overlayShowsTheActiveAdAndCountsItsExposures() throws Exception {
        AdBackendStub ads = StubHost.startAds(new File(StubHost.STUBS, "ads.json"));
        ring("+15550101");
        ImageView ad = (ImageView) overlay().findViewById(R.id.adImageView);
        waitFor(() -> ad.getDrawable() != null && exposureCount(ads) == 1);
        assertEquals(320, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
        assertEquals("adActive", ads.find("Exposure").get(0).getJSONObject("adItem").getString("objectId"));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        ring("+15550102");
        waitFor(() -> exposureCount(ads) == 2);
        assertEquals(1, ads.find("Exposure").size());
    }

    @Test
    public void overlayWorksWithoutAnAdInDate() throws Exception {
        File dir = Files.createTempDirectory("ads").toFile();
        File none = new File(dir, "ads.json");
        Files.write(none.toPath(), ("[{\"objectId\": \"old\", \"active\": true, \"startDate\": \"2019-01-01T00:00:00.000Z\","
                + " \"endDate\": \"2019-12-31T00:00:00.000Z\", \"image\": \"ad.png\"}]").getBytes());
        AdBackendStub ads = StubHost.startAds(none);
        ring("+15550101");
        for (int i = 0; i < 5; i++) {
            StubHost.settle();
        }
        assertEquals("Alice Anders", ((TextView) overlay().findViewById(R.id.textView)).getText().toString());
        assertNull(((ImageView) overlay().findViewById(R.id.adImageView)).getDrawable());
        assertTrue(ads.find("Exposure").isEmpty());
    }
}
