// Stand-in for Adobe TVSDK's AdSignalingMode: how ad placements are signalled.
package com.adobe.mediacore.metadata;

public enum AdSignalingMode { DEFAULT }
