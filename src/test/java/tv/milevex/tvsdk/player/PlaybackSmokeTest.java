package tv.milevex.tvsdk.player;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.Launcher;
import tv.milevex.tvsdk.PlaylistServer;
import tv.milevex.tvsdk.player.AdobeTvsdkPlayer.PlayerStatus;
import tv.milevex.youiengine.CYIActivity;

import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSmokeTest {
    private static List<PlayerStatus> states() {
        List<PlayerStatus> states = new ArrayList<>();
        for (String call : Engine.calls("AdobeTvsdkPlayer.nativeOnPlayerStateChanged")) {
            states.add(PlayerStatus.values()[Integer.parseInt(call.replaceAll(".*, (\\d+)\\)$", "$1"))]);
        }
        return states;
    }

    @Test
    public void playsAVodPlaylistToTheEnd() throws Exception {
        Engine.reset();
        try (PlaylistServer server = new PlaylistServer()) {
            String url = server.put("/vod.m3u8", PlaylistServer.media(false, SEGMENT, SEGMENT, SEGMENT));
            AdobeTvsdkPlayer player = new AdobeTvsdkPlayer((CYIActivity) Launcher.launch().get(), 7);

            player._prepareVideo(url, 0, "", "m1", new String[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(PlayerStatus.INITIALIZED, PlayerStatus.PREPARING, PlayerStatus.PREPARED, PlayerStatus.BUFFER_START,
                    PlayerStatus.BUFFER_COMPLETE, PlayerStatus.PLAYING), states());
            assertEquals(30000, player._getVideoDuration());

            ShadowLooper.idleMainLooper(5, SECONDS);
            assertEquals(5000, player._getCurrentTime());

            ShadowLooper.idleMainLooper(30, SECONDS);
            assertEquals(PlayerStatus.PLAYBACK_COMPLETE, states().get(states().size() - 1));
        }
    }
}
