// Engine stand-in: answers AdobeTvsdkPlayer's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tv.milevex.tvsdk.player.AdobeTvsdkPlayer;

/**
 * Under Robolectric these methods replace the player's native ones, so no engine code runs: each
 * callback is only appended to Engine.calls, with arrays written as lists, and has no other
 * effect. The one answer is the background resume policy, read from Engine.backgroundResumePolicy,
 * which is 0 after Engine.reset() and which a test may change before the player asks.
 */
@Implements(AdobeTvsdkPlayer.class)
public class ShadowAdobeTvsdkPlayer {
    @Implementation
    protected int nativeGetBackgroundResumePolicy(long pointer) {
        Engine.log("AdobeTvsdkPlayer.nativeGetBackgroundResumePolicy", pointer);
        return Engine.backgroundResumePolicy;
    }

    @Implementation
    protected void nativeOnPlayerError(long pointer, String errorMessage) {
        Engine.log("AdobeTvsdkPlayer.nativeOnPlayerError", pointer, errorMessage);
    }

    @Implementation
    protected void nativeOnPlayerStateChanged(long pointer, boolean bAvailable, int state) {
        Engine.log("AdobeTvsdkPlayer.nativeOnPlayerStateChanged", pointer, bAvailable, state);
    }

    @Implementation
    protected void nativeOnClosedCaptionsAvailability(long pointer, boolean bAvailable) {
        Engine.log("AdobeTvsdkPlayer.nativeOnClosedCaptionsAvailability", pointer, bAvailable);
    }

    @Implementation
    protected void nativeActiveAudioTrackId(long pointer, int nTrackId) {
        Engine.log("AdobeTvsdkPlayer.nativeActiveAudioTrackId", pointer, nTrackId);
    }

    @Implementation
    protected void nativeActiveClosedCaptionsTrackId(long pointer, int nTrackId) {
        Engine.log("AdobeTvsdkPlayer.nativeActiveClosedCaptionsTrackId", pointer, nTrackId);
    }

    @Implementation
    protected void nativeAdStarted(long pointer, int adId, long durationMS) {
        Engine.log("AdobeTvsdkPlayer.nativeAdStarted", pointer, adId, durationMS);
    }

    @Implementation
    protected void nativeAdCompleted(long pointer, int adId) {
        Engine.log("AdobeTvsdkPlayer.nativeAdCompleted", pointer, adId);
    }

    @Implementation
    protected void nativeAdBreakStarted(long pointer, int breakType, int numAds, int startTimeSec, int durationSec) {
        Engine.log("AdobeTvsdkPlayer.nativeAdBreakStarted", pointer, breakType, numAds, startTimeSec, durationSec);
    }

    @Implementation
    protected void nativeAdBreakProgress(long pointer, int positionMs) {
        Engine.log("AdobeTvsdkPlayer.nativeAdBreakProgress", pointer, positionMs);
    }

    @Implementation
    protected void nativeAdBreakCompleted(long pointer, int breakType) {
        Engine.log("AdobeTvsdkPlayer.nativeAdBreakCompleted", pointer, breakType);
    }

    @Implementation
    protected void nativeUpdateClosedCaptionsTracks(long pointer, int[] idArray, int[] typeArray, String[] titleArray, boolean[] isValidArray, int selectedId, boolean msgAvailable) {
        Engine.log("AdobeTvsdkPlayer.nativeUpdateClosedCaptionsTracks", pointer, idArray, typeArray, titleArray, isValidArray, selectedId, msgAvailable);
    }

    @Implementation
    protected void nativeUpdateAudioTracks(long pointer, int[] idArray, String[] titleArray, int selectedId) {
        Engine.log("AdobeTvsdkPlayer.nativeUpdateAudioTracks", pointer, idArray, titleArray, selectedId);
    }

    @Implementation
    protected void nativeUpdateAdBreaks(long pointer, int[] timeArray, int[] durArray, int mediaDuration) {
        Engine.log("AdobeTvsdkPlayer.nativeUpdateAdBreaks", pointer, timeArray, durArray, mediaDuration);
    }

    @Implementation
    protected void nativeOnSeekEvent(long pointer, boolean seekStart, long fromPosMS, long toPosMS) {
        Engine.log("AdobeTvsdkPlayer.nativeOnSeekEvent", pointer, seekStart, fromPosMS, toPosMS);
    }

    @Implementation
    protected void nativeOnSubscribedTagReceived(long pointer, String tag, String metadata, long timeSeconds) {
        Engine.log("AdobeTvsdkPlayer.nativeOnSubscribedTagReceived", pointer, tag, metadata, timeSeconds);
    }

    @Implementation
    protected void nativeCustomAdStarted(long pointer) {
        Engine.log("AdobeTvsdkPlayer.nativeCustomAdStarted", pointer);
    }

    @Implementation
    protected void nativeCustomAdCompleted(long pointer) {
        Engine.log("AdobeTvsdkPlayer.nativeCustomAdCompleted", pointer);
    }

    @Implementation
    protected void nativeCustomAdProgress(long pointer, int positionMs) {
        Engine.log("AdobeTvsdkPlayer.nativeCustomAdProgress", pointer, positionMs);
    }

    @Implementation
    protected void nativeCustomAdClickURL(long pointer, String url) {
        Engine.log("AdobeTvsdkPlayer.nativeCustomAdClickURL", pointer, url);
    }

    @Implementation
    protected void nativeCustomAdError(long pointer, String errorMessage) {
        Engine.log("AdobeTvsdkPlayer.nativeCustomAdError", pointer, errorMessage);
    }

    @Implementation
    protected void nativeCustomAdIsPlaying(long pointer) {
        Engine.log("AdobeTvsdkPlayer.nativeCustomAdIsPlaying", pointer);
    }

    @Implementation
    protected void nativeCustomAdIsPaused(long pointer) {
        Engine.log("AdobeTvsdkPlayer.nativeCustomAdIsPaused", pointer);
    }

    @Implementation
    protected void nativeSaveSCTE35Message(long pointer, int timeSeconds, String message) {
        Engine.log("AdobeTvsdkPlayer.nativeSaveSCTE35Message", pointer, timeSeconds, message);
    }
}
