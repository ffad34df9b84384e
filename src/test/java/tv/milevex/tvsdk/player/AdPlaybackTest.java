package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AdPlaybackTest {
    @Test
    public void playsTheCueOutBreakAndTellsTheEngine() throws Exception {
        try (AdRun run = new AdRun()) {
            run.prepare(AdRun.breakAt20(3), false, false, false, 0, 0);
            AdRun.idle(21000);
            System.out.println("TIME " + run.player._getCurrentTime());
            AdRun.idle(40000);
            for (String c : new java.util.ArrayList<>(Engine.calls)) System.out.println(c);
            for (ShadowLog.LogItem i : ShadowLog.getLogs()) if (i.tag.equals("TVSDK") || i.tag.equals("AdobeTvsdkAdPolicySelector")) System.out.println(i.tag + ": " + i.msg);
        }
    }
}
