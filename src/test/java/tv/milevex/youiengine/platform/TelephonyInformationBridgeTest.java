/*
 * Drives the call-state listener through the shadow TelephonyManager and reads what reaches the
 * engine as nativeCallStateChanged. The expected values show the bridge uses its own numbering,
 * ringing 0, off-hook 1 and idle 2, not the TelephonyManager constants (idle 0, ringing 1,
 * off-hook 2). The state current when the listener starts is not forwarded, and stopping ends
 * forwarding until the next start.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class TelephonyInformationBridgeTest {
    private static final String EVENT = "CYITelephonyInformationBridge.nativeCallStateChanged";

    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void callStatesReachEngineAfterTheFirstReport() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // IDLE was set before the start and is not forwarded, so the three changes that follow
        // give exactly three calls: ringing 0, off-hook 1, idle 2.
        CYITelephonyInformationBridge._startCallStateListener(app);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(List.of(EVENT + "(0)", EVENT + "(1)", EVENT + "(2)"), Engine.calls(EVENT));

        CYITelephonyInformationBridge._stopCallStateListener(app);
        // After stopping, a ringing change adds no call.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertEquals(3, Engine.calls(EVENT).size());

        // A restart builds a new listener thread and skips its first report again.
        CYITelephonyInformationBridge._startCallStateListener(app);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Only the idle change after the restart is recorded, as 2; the ringing state current at
        // the restart is not.
        assertEquals(EVENT + "(2)", Engine.calls(EVENT).get(3));
        CYITelephonyInformationBridge._stopCallStateListener(app);
    }
}
