// Stand-in for Adobe TVSDK's AdBreakPolicy: what the player does with an ad break it reaches.
package com.adobe.mediacore.timeline.advertising;

public enum AdBreakPolicy { PLAY, SKIP, REMOVE_AFTER_PLAY }
