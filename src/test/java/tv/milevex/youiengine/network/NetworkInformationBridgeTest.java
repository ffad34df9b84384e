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

    @Before
    public void setUp() {
        Engine.reset();
    }

    private static void connect(Context context, int type) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static void broadcast(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBroadcastReachesEngineWhileListening() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.launch();
        CYIActivity activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        CYINetworkInformationBridge bridge = new CYINetworkInformationBridge(activity);
        connect(activity, ConnectivityManager.TYPE_WIFI);
        bridge._startNetworkStateListener();
        broadcast(activity);
        assertEquals(List.of(EVENT + "(1)"), Engine.calls(EVENT));

        controller.pause();
        broadcast(activity);
        assertEquals(1, Engine.calls(EVENT).size());
        connect(activity, ConnectivityManager.TYPE_ETHERNET);
        controller.resume();
        broadcast(activity);
        assertEquals(List.of(EVENT + "(1)", EVENT + "(3)"), Engine.calls(EVENT));

        bridge._stopNetworkStateListener();
        controller.pause().resume();
        broadcast(activity);
        assertEquals(2, Engine.calls(EVENT).size());
        bridge._cleanup();
        controller.pause().stop().destroy();
    }

    @Test
    public void networkTypesAndCellularSupport() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.launch();
        CYIActivity activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        CYINetworkInformationBridge bridge = new CYINetworkInformationBridge(activity);
        int[][] typeOrdinals = {{ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_MOBILE, 2},
                {ConnectivityManager.TYPE_MOBILE_HIPRI, 2}, {ConnectivityManager.TYPE_ETHERNET, 3},
                {ConnectivityManager.TYPE_BLUETOOTH, 4}, {-1, 0}};
        for (int[] typeOrdinal : typeOrdinals) {
            connect(activity, typeOrdinal[0]);
            assertEquals(typeOrdinal[1], bridge._getNetworkType());
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, bridge._getNetworkType());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(bridge._hasCellularNetworkSupport());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(bridge._hasCellularNetworkSupport());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, 0, 0, true, NetworkInfo.State.DISCONNECTED));
        assertTrue(bridge._hasCellularNetworkSupport());
        bridge._cleanup();
        controller.pause().stop().destroy();
    }
}
