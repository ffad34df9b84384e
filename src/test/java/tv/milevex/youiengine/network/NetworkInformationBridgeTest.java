/*
 * Checks the network bridge against Robolectric's shadow ConnectivityManager. setUp clears the
 * engine log, launches a CYIActivity with a 1920x1080 surface and builds the bridge on it;
 * tearDown cleans up the bridge before it destroys the activity. One test sends connectivity
 * broadcasts through the listener across pause, resume and stop, and checks which ones reach the
 * engine. The other maps each active network to the ordinal the bridge reports, and checks how
 * cellular support is judged from the telephony feature and the mobile NetworkInfo.
 */
package tv.milevex.youiengine.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import engine.Engine;
import engine.Launcher;
import tv.milevex.youiengine.CYIActivity;

@RunWith(RobolectricTestRunner.class)
public class NetworkInformationBridgeTest {
    private static final String EVENT = "CYINetworkInformationBridge.nativeNetworkStateEvent";
    private ActivityController<? extends Activity> controller;
    private CYIActivity activity;
    private ConnectivityManager connectivity;
    private CYINetworkInformationBridge bridge;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        controller = Launcher.launch();
        activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        bridge = new CYINetworkInformationBridge(activity);
    }

    @After
    public void tearDown() {
        // Bridge cleanup comes first, while the activity it was built on still exists.
        bridge._cleanup();
        controller.pause().stop().destroy();
    }

    /**
     * Builds a NetworkInfo of the given type with subtype 0, marked available, whose state is
     * CONNECTED or DISCONNECTED; the detailed state argument is left null.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Sends the connectivity-change broadcast, then idles the main looper so the registered
     * receivers run before the test asserts.
     */
    private void broadcast() {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBroadcastReachesEngineWhileListening() {
        // With wifi connected, the first broadcast is reported as ordinal 1, matching the type
        // table in the next test.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        bridge._startNetworkStateListener();
        broadcast();
        assertEquals(List.of(EVENT + "(1)"), Engine.calls(EVENT));

        // While the activity is paused the broadcast is not forwarded, so the count stays at one.
        controller.pause();
        broadcast();
        assertEquals(1, Engine.calls(EVENT).size());
        // The network changes to ethernet during the pause, so after resume the next broadcast
        // reports 3.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, true));
        controller.resume();
        broadcast();
        assertEquals(List.of(EVENT + "(1)", EVENT + "(3)"), Engine.calls(EVENT));

        // Once the listener is stopped, a pause and resume does not bring it back, so the count
        // stays at two.
        bridge._stopNetworkStateListener();
        controller.pause().resume();
        broadcast();
        assertEquals(2, Engine.calls(EVENT).size());
    }

    @Test
    public void networkTypesAndCellularSupport() {
        // Each network is paired with the expected ordinal: wifi 1, mobile and mobile hipri 2,
        // ethernet 3, bluetooth 4. A disconnected network or no active network gives 0.
        NetworkInfo[] networks = {network(ConnectivityManager.TYPE_WIFI, true),
                network(ConnectivityManager.TYPE_MOBILE, true), network(ConnectivityManager.TYPE_MOBILE_HIPRI, true),
                network(ConnectivityManager.TYPE_ETHERNET, true), network(ConnectivityManager.TYPE_BLUETOOTH, true),
                network(ConnectivityManager.TYPE_WIFI, false), null};
        int[] ordinals = {1, 2, 2, 3, 4, 0, 0};
        for (int i = 0; i < networks.length; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(networks[i]);
            assertEquals(ordinals[i], bridge._getNetworkType());
        }

        // The telephony feature alone is enough for cellular support.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(bridge._hasCellularNetworkSupport());
        // Without the feature and with no mobile NetworkInfo the answer is false. A mobile
        // NetworkInfo (type 0 is TYPE_MOBILE) makes it true again, even when disconnected.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(bridge._hasCellularNetworkSupport());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(0, false));
        assertTrue(bridge._hasCellularNetworkSupport());
    }
}
