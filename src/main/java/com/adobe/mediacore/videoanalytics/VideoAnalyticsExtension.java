package com.adobe.mediacore.videoanalytics;

/**
 * A caller's extension to video analytics tracking. The provider accepts a list of them at
 * construction but calls none of their members, so the type declares none.
 */
public interface VideoAnalyticsExtension
{
}
