/*
 * Drives the analytics wrapper the engine calls and checks, through the hits the library logs
 * under "ADBMobile", that each call reaches the library with the expected variables. Each test
 * gets a reset engine, a local ID server, a launched activity with a 1920x1080 surface, and a
 * wrapper with debug logging on. Hits are found by polling the log, because the library logs them
 * from its own threads.
 */
package tv.milevex.tvsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.Launcher;
import tv.milevex.youiengine.CYIActivity;

// Under Robolectric the Adobe Mobile Library keeps its hits queued (it sees the network reachable only
// after a connectivity broadcast, and its POST then fails on the JVM's URLConnection), so the request
// it logs under "ADBMobile" with debug logging on is what each hit carries. The analytics
// server of ADBMobileConfig.json (127.0.0.1:18927) answers the library's analytics ID call (GET /id),
// so each hit carries the ID served here.
@RunWith(RobolectricTestRunner.class)
public class AdobeTvsdkAnalyticsTest {
    /**
     * The ID the local server answers; every hit is expected to carry it as "aid=".
     */
    private static final String AID = "2A6C1F2B0501241B-6000010B20001B98";
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private AdobeTvsdkAnalytics analytics;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // The port is fixed rather than 0 because the library's configuration names this address.
        // The server is up before the wrapper is created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18927), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"id\":\"" + AID + "\"}").getBytes();
            // The exact body length is sent, so the library reads the whole JSON object.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        controller = Launcher.launch();
        Launcher.giveSurface((CYIActivity) controller.get(), 1920, 1080);
        analytics = new AdobeTvsdkAnalytics((CYIActivity) controller.get(), 42L);
        // The hits are read from the library's debug log, so without this call logged() would find
        // no hits.
        analytics.setDebugLogging(true);
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy in lifecycle order before the server
        // it may still be calling is stopped.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Waits until the library has logged at least n messages holding text, and returns them. */
    private static List<String> logged(String text, int n) throws InterruptedException {
        List<String> found = new ArrayList<>();
        // The loop polls up to 250 times at 20 ms apart, about 5 s in all. It rebuilds the list on
        // each pass because the log keeps every earlier message. When time runs out it returns
        // what it has, so callers assert the size themselves.
        for (int i = 0; i < 250 && found.size() < n; i++) {
            Thread.sleep(20);
            found.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
                if (item.msg.contains(text)) {
                    found.add(item.msg);
                }
            }
        }
        return found;
    }

    private static void assertHit(List<String> hits, String... parts) {
        for (String hit : hits) {
            boolean all = true;
            for (String part : parts) {
                // A hit passes only if it holds every part; parts spread over different hits do
                // not count.
                all &= hit.contains(part);
            }
            if (all) {
                return;
            }
        }
        throw new AssertionError("no hit with " + List.of(parts) + " in " + hits);
    }

    @Test
    public void engineCallsReachTheLibrary() throws Exception {
        assertTrue(analytics.getDebugLogging());
        assertEquals("4.18.2-AN", analytics.getVersion());
        analytics.setPrivacyStatus(1);
        assertEquals(1, analytics.getPrivacyStatus());
        analytics.setUserIdentifier("user-42");
        assertEquals("user-42", analytics.getUserIdentifier());
        // Reading the value before the increase means only the 0.3 difference is checked, whatever
        // the starting lifetime value, within 1e-6.
        float lifetime = analytics.getLifetimeValue();
        analytics.trackLifetimeValueIncrease(0.3f, new String[] {"plan"}, new String[] {"gold"});
        assertEquals(lifetime + 0.3f, analytics.getLifetimeValue(), 1e-6f);

        analytics.trackState("Home");
        analytics.trackStateWithData("Show", new String[] {"show"}, new String[] {"Lost"});
        analytics.trackAction("Play");
        analytics.trackActionWithData("Pause", new String[] {"pos"}, new String[] {"12"});
        analytics.trackTimedActionStartWithData("Watch", new String[] {"ep"}, new String[] {"3"});
        analytics.trackTimedActionUpdateWithData("Watch", new String[] {"at"}, new String[] {"30"});
        analytics.trackTimedActionUpdate("Watch");
        analytics.trackTimedActionEnd("Watch");
        analytics.trackTimedActionStart("Skim");
        analytics.trackTimedActionEnd("Skim");

        // Seven hits are expected for ten calls. These are the lifetime increase, two states and
        // two actions, plus one hit for each timed action that carries its start and update data.
        List<String> hits = logged("Request Queued", 7);
        assertEquals(7, hits.size());
        for (String hit : hits) {
            assertTrue(hit, hit.contains("vid=user-42") && hit.contains("aid=" + AID));
        }
        // The trailing "&" pins the value to exactly 0.3, so a longer number such as 0.30000001
        // would not match.
        assertHit(hits, "internalaction=LifetimeValueIncrease", "increase=0.3&", "plan=gold");
        assertHit(hits, "pageName=Home");
        assertHit(hits, "pageName=Show", "show=Lost");
        assertHit(hits, "action=Play");
        assertHit(hits, "action=Pause", "pos=12");
        assertHit(hits, "action=Watch", "ep=3", "at=30");
        assertHit(hits, "action=Skim");
    }

    @Test
    public void privacyCodesAndContextDataFollowTheRules() throws Exception {
        // Status 2 makes the library ignore the hit and purge its identities; the statuses 3 and 1
        // are then set and read back.
        analytics.setPrivacyStatus(2);
        assertEquals(2, analytics.getPrivacyStatus());
        analytics.trackAction("Hidden");
        assertEquals(1, logged("Ignoring hit due to privacy status being opted out", 1).size());
        assertEquals(1, logged("purging all Adobe SDK identities", 1).size());
        analytics.setPrivacyStatus(3);
        assertEquals(3, analytics.getPrivacyStatus());
        analytics.setPrivacyStatus(1);
        assertEquals(1, analytics.getPrivacyStatus());

        // The key "k" appears twice, and the later value 2 is expected to win. The fourth value,
        // "spare", has no key and never reaches a hit.
        analytics.trackActionWithData("Rate", new String[] {"k", "k", "n"}, new String[] {"1", "2", "3", "spare"});
        // A values array shorter than the keys throws out of bounds, and null arrays throw a
        // NullPointerException. Only the two hits asserted below are counted, so neither failing
        // call adds one.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> analytics.trackStateWithData("Short", new String[] {"a", "b"}, new String[] {"1"}));
        assertThrows(NullPointerException.class, () -> analytics.trackActionWithData("None", null, null));
        List<String> hits = logged("Request Queued", 2);
        assertEquals(2, hits.size());
        assertHit(hits, "action=Hidden");
        assertHit(hits, "action=Rate", "k=2", "n=3");
        assertFalse(hits.toString().contains("spare"));
    }
}
