package com.torsania.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;

import com.torsania.torsania.FloatingWindowService;
import com.torsania.torsania.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, shared by the start runner and the tests: it registers the
 * contacts stand-in with the sample contacts, starts the ad stand-in at the app's Parse URL,
 * "installs" messenger apps in Robolectric's package manager, lets the main looper and the
 * loaders' background threads run, and builds a service that the app started.
 */
public final class StubHost {
    public static final File STUBS = new File(System.getProperty("user.dir"), "stubs");

    private StubHost() {
    }

    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        SampleContacts.load(app.getContentResolver(), new File(STUBS, "sample-contacts.json"));
        startAds(new File(STUBS, "ads.json"));
        return app;
    }

    /** Starts the ad stand-in at the app's Parse URL, holding the AdItems of adsFile. */
    public static AdBackendStub startAds(File adsFile) throws Exception {
        return AdBackendStub.start(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url), adsFile);
    }

    /** Runs the main looper, with time for background work, until done holds (at most 30 s). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets pending work settle: a few rounds of the main looper and background threads. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Installs an app with a launcher activity, as a messenger on the phone. */
    public static void install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Builds FloatingWindowService from the start the app asked for, as Android would. */
    public static ServiceController<FloatingWindowService> startRecordedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(FloatingWindowService.class, intent).create().startCommand(0, 1);
    }
}
