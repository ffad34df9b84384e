// Stand-in for Adobe TVSDK's AdBreakAsWatched: when a played ad break counts as watched.
package com.adobe.mediacore.metadata;

public enum AdBreakAsWatched { AD_BREAK_AS_WATCHED_ON_END, AD_BREAK_AS_WATCHED_NEVER }
