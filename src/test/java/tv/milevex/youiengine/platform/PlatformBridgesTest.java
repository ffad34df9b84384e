/*
 * Covers several static platform bridges through Robolectric shadows of the settings and services
 * they read: closed-caption status, OS and device details, the device UUID, Fire TV and TV
 * detection, preference-backed storage, and browser launching. Each test sets shadow state, calls
 * the bridge, then changes that state and checks that the answer follows. The caption test also
 * calls from a second thread while the main looper is idled by hand. The storage test restores the
 * default file name in finally, because the name is set through a static method and would
 * otherwise leak into later tests.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import tv.milevex.youiengine.CYIDeviceTypeBridge;

@RunWith(RobolectricTestRunner.class)
public class PlatformBridgesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void captionStatusFollowsSystemSettingOnAnyThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Caption status follows ACCESSIBILITY_CAPTIONING_ENABLED: 1 gives true and 0 gives false.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_CAPTIONING_ENABLED, 1);
        assertTrue(CYIClosedCaptionsStatusBridge._getClosedCaptionsStatus(activity));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_CAPTIONING_ENABLED, 0);
        assertFalse(CYIClosedCaptionsStatusBridge._getClosedCaptionsStatus(activity));

        // From the engine thread the manager is fetched on the UI thread while the caller waits.
        CYIClosedCaptionsStatusBridge.mCaptioningManager = null;
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_CAPTIONING_ENABLED, 1);
        // The call runs on a new thread. The loop idles the main looper up to 500 times, 2 ms
        // apart, so work posted to the UI thread can run while that thread waits.
        FutureTask<Boolean> engineCall = new FutureTask<>(
                () -> CYIClosedCaptionsStatusBridge._getClosedCaptionsStatus(activity));
        new Thread(engineCall).start();
        for (int i = 0; i < 500 && !engineCall.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // The one-second limit on get fails the test, rather than hanging it, if the call never
        // completes.
        assertTrue(engineCall.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void deviceInformationAndUuid() {
        // The SDK level is not set here; the expected 35 comes from the SDK the test runs on, not
        // from the release string.
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Pixel 8");
        assertEquals("15", CYIDeviceUtility._getOSVersion());
        assertEquals(35, CYIDeviceUtility._getSDKVersion());
        assertEquals("Pixel 8", CYIDeviceUtility._getDeviceModel());

        // Without READ_PHONE_STATE the UUID is the same across calls. Once the permission is
        // granted and a device id and SIM serial exist, the UUID differs, so those phone values
        // take part in it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        String withoutPhone = CYIDeviceUtility._getDeviceUuid(app);
        assertEquals(withoutPhone, CYIDeviceUtility._getDeviceUuid(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("358240051111110");
        shadowOf(phone).setSimSerialNumber("89014103211118510720");
        assertNotEquals(withoutPhone, CYIDeviceUtility._getDeviceUuid(app));
    }

    @Test
    public void deviceTypeTellsFireTvAndTvFromPhone() {
        // Model AFTMM counts as Fire TV only with manufacturer Amazon; model KFTRWI does not count
        // even from Amazon.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        assertTrue(CYIDeviceTypeBridge.isFireTV());
        ShadowBuild.setModel("KFTRWI");
        assertFalse(CYIDeviceTypeBridge.isFireTV());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("AFTMM");
        assertFalse(CYIDeviceTypeBridge.isFireTV());

        // TV is reported for the television UI mode, or, in the normal mode, when the leanback
        // feature is present.
        assertFalse(CYIDeviceTypeBridge.isDeviceTV(app));
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(CYIDeviceTypeBridge.isDeviceTV(app));
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(CYIDeviceTypeBridge.isDeviceTV(app));
    }

    @Test
    public void secureStorageKeepsValuesPerFile() {
        // A key never stored and a key that was removed both read as null.
        CYISecureStorageBridge.storeValue("token", "abc", app);
        assertEquals("abc", CYISecureStorageBridge.retrieveValue("token", app));
        assertNull(CYISecureStorageBridge.retrieveValue("missing", app));
        CYISecureStorageBridge.removeValue("token", app);
        assertNull(CYISecureStorageBridge.retrieveValue("token", app));

        CYISecureStorageBridge.storeValue("user", "ann", app);
        try {
            // Under another file name the earlier value is absent. Writing there leaves the
            // default "app_setting" preferences still holding "ann".
            CYISecureStorageBridge.setName("other");
            assertNull(CYISecureStorageBridge.retrieveValue("user", app));
            CYISecureStorageBridge.storeValue("user", "bob", app);
            assertEquals("bob", CYISecureStorageBridge.retrieveValue("user", app));
            assertEquals("ann", app.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getString("user", null));
        } finally {
            CYISecureStorageBridge.setName("app_setting");
        }
    }

    @Test
    public void browserLaunchNeedsAnActivityForTheUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With checkActivities(true), starting an activity that nothing resolves fails, so with no
        // browser both calls return false.
        shadowOf(app).checkActivities(true);
        assertFalse(CYIWebBridge.isBrowserAvailable(activity));
        assertFalse(CYIWebBridge.launchWebURL("example.com", activity));

        // Registering a browser activity with a VIEW filter for http and https makes both calls
        // succeed.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertTrue(CYIWebBridge.isBrowserAvailable(activity));
        assertTrue(CYIWebBridge.launchWebURL("example.com", activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com", started.getDataString());
        assertTrue(CYIWebBridge.launchWebURL("https://example.com/a", activity));
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
