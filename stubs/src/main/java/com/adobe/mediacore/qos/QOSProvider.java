// Stand-in for Adobe TVSDK's QOSProvider: listens to the attached player and measures what it
// did: download time of its playlists (load), load plus the main-looper time from item to first
// PLAYING (start) or ERROR (fail), buffering, and the bit rate and frame rate of the chosen
// profile. The stand-in decodes nothing, so it drops no frames.
package com.adobe.mediacore.qos;

import android.content.Context;
import android.os.SystemClock;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerNotification;
import com.adobe.mediacore.info.Profile;

public class QOSProvider {
    private final DeviceInformation device;
    private PlaybackInformation info = new PlaybackInformation();
    private MediaPlayer player;
    private long itemAt = -1;
    private long bufferAt;
    private boolean started;

    private final MediaPlayer.PlaybackEventListener playback = new MediaPlayer.PlaybackEventListener() {
        @Override
        public void onReplaceMediaPlayerItem() {
            info = new PlaybackInformation();
            itemAt = SystemClock.uptimeMillis();
            started = false;
        }

        @Override
        public void onStateChanged(MediaPlayer.PlayerState state, MediaPlayerNotification notification) {
            long since = info.timeToLoad + SystemClock.uptimeMillis() - itemAt;
            if (state == MediaPlayer.PlayerState.PLAYING && !started && itemAt >= 0) {
                started = true;
                info.timeToStart = since;
            } else if (state == MediaPlayer.PlayerState.ERROR && itemAt >= 0) {
                info.timeToFail = since;
            }
        }

        @Override
        public void onProfileChanged(long bitrate, long time) {
            info.bitrate = bitrate;
            for (Profile profile : player.getCurrentItem().getProfiles()) {
                if (profile.getBitrate() == bitrate) {
                    info.frameRate = profile.getFrameRate();
                }
            }
        }
    };

    private final MediaPlayer.QOSEventListener qos = new MediaPlayer.QOSEventListener() {
        @Override
        public void onLoadInfo(LoadInfo loadInfo) {
            info.timeToLoad += loadInfo.getDownloadDuration();
        }

        @Override
        public void onBufferStart() {
            info.emptyBufferCount++;
            bufferAt = SystemClock.uptimeMillis();
        }

        @Override
        public void onBufferComplete() {
            info.bufferingTime += SystemClock.uptimeMillis() - bufferAt;
        }
    };

    public QOSProvider(Context context) {
        device = new DeviceInformation(context);
    }

    public void attachMediaPlayer(MediaPlayer mediaPlayer) {
        detachMediaPlayer();
        player = mediaPlayer;
        player.addEventListener(MediaPlayer.Event.PLAYBACK, playback);
        player.addEventListener(MediaPlayer.Event.QOS, qos);
    }

    public void detachMediaPlayer() {
        if (player != null) {
            player.removeEventListener(MediaPlayer.Event.PLAYBACK, playback);
            player.removeEventListener(MediaPlayer.Event.QOS, qos);
            player = null;
        }
    }

    public DeviceInformation getDeviceInformation() {
        return device;
    }

    public PlaybackInformation getPlaybackInformation() {
        updateMetrics(player);
        return info;
    }

    // The buffer holds up to the play buffer time of what is left to play.
    public void updateMetrics(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null && mediaPlayer.getCurrentItem() != null && mediaPlayer.getPlaybackRange() != null) {
            long left = Math.max(0, mediaPlayer.getPlaybackRange().getEnd() - mediaPlayer.getCurrentTime());
            info.bufferLength = Math.min(left, mediaPlayer.getBufferControlParameters().getPlayBufferTime()) / 1000;
        }
    }
}
