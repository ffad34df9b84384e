// Stand-in for Adobe TVSDK's AdClick: a click on an ad (the stand-in has no clickable ads).
package com.adobe.mediacore.timeline.advertising;

public class AdClick {
}
