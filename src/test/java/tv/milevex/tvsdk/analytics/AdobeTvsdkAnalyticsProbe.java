package tv.milevex.tvsdk.analytics;

import android.app.Activity;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import java.net.InetSocketAddress;
import java.util.*;
import engine.Engine;
import engine.Launcher;
import tv.milevex.youiengine.CYIActivity;

@RunWith(RobolectricTestRunner.class)
public class AdobeTvsdkAnalyticsProbe {
    @Test
    public void probe() throws Exception {
        Engine.reset();
        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18927), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
            byte[] b = ex.getRequestURI().getPath().equals("/id") ? "{\"id\":\"2A6C1F2B0501241B-6000010B20001B98\"}".getBytes() : new byte[0];
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length); ex.getResponseBody().write(b); ex.close();
        });
        server.start();
        ActivityController<? extends Activity> controller = Launcher.launch();
        CYIActivity activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        android.net.ConnectivityManager cm0 = (android.net.ConnectivityManager) activity.getApplicationContext().getSystemService("connectivity");
        System.out.println("NET0 " + cm0.getActiveNetworkInfo() + " " + cm0.getActiveNetworkInfo().isConnected());
        org.robolectric.Shadows.shadowOf(cm0).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        Set<String> frames = new TreeSet<>();
        Thread sampler = new Thread(() -> { long end = System.currentTimeMillis() + 6000; while (System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { StringBuilder sb = new StringBuilder(e.getKey().getName()); for (StackTraceElement el : e.getValue()) if (el.getClassName().contains("adobe")) sb.append(" < ").append(el.getClassName().substring(17)).append(".").append(el.getMethodName()); if (sb.indexOf("<") > 0) frames.add(sb.toString()); } } });
        sampler.start();
        AdobeTvsdkAnalytics a = new AdobeTvsdkAnalytics(activity, 7L);
        a.setDebugLogging(true);
        
        System.out.println("version " + a.getVersion() + " priv " + a.getPrivacyStatus() + " dbg " + a.getDebugLogging());
        a.setPrivacyStatus(1);
        System.out.println("priv " + a.getPrivacyStatus());
        a.setUserIdentifier("user-42");
        System.out.println("uid " + a.getUserIdentifier());
        a.trackLifetimeValueIncrease(2.5f, new String[]{"k"}, new String[]{"v"});
        System.out.println("ltv " + a.getLifetimeValue());
        a.trackState("Home");
        a.trackStateWithData("Show", new String[]{"show"}, new String[]{"Lost"});
        a.trackAction("Play");
        for (int i = 0; i < 10; i++) { Launcher.runEngine(50); Thread.sleep(100); }
        sampler.join();
        for (String f : frames) System.out.println("FRAME " + f);
        a.trackActionWithData("Pause", new String[]{"pos"}, new String[]{"12"});
        a.trackTimedActionStart("Watch");
        a.trackTimedActionUpdateWithData("Watch", new String[]{"ep"}, new String[]{"3"});
        a.trackTimedActionEnd("Watch");
        for (int i = 0; i < 10; i++) { Launcher.runEngine(100); Thread.sleep(100); }
        System.out.println("QUEUE " + com.adobe.mobile.Analytics.getQueueSize() + " HITS " + hits);
        activity.getApplicationContext().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        com.adobe.mobile.Analytics.sendQueuedHits();
        for (int i = 0; i < 60; i++) { Launcher.runEngine(100); Thread.sleep(200); if (i % 10 == 0) System.out.println("QUEUE " + com.adobe.mobile.Analytics.getQueueSize() + " " + hits.size()); }
        System.out.println("QUEUE " + com.adobe.mobile.Analytics.getQueueSize());
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) if (el.getClassName().contains("adobe")) System.out.println("   at " + el); }
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService("connectivity");
        android.net.NetworkInfo ni = cm.getActiveNetworkInfo(); System.out.println("NET " + ni.isConnected() + " " + ni.isAvailable() + " " + ni.getType() + " " + ni.getState() + " " + ni.isConnectedOrConnecting());
        for (String h : hits) System.out.println("HIT " + h);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (!item.tag.equals("Engine")) System.out.println("LOG " + item.tag + " " + item.msg);
        server.stop(0);
        controller.pause().stop().destroy();
    }
}
