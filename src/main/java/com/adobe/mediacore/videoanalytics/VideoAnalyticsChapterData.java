package com.adobe.mediacore.videoanalytics;

/**
 * A chapter of the main content: a name and a half-open range [start, end) of local playback
 * time in seconds (ads excluded), the same scale as the playhead the provider reads.
 */
public class VideoAnalyticsChapterData
{
    private final double _startTime;
    private final double _endTime;
    private String _name = "";

    public VideoAnalyticsChapterData(double startTime, double endTime)
    {
        this._startTime = startTime;
        this._endTime = endTime;
    }

    public double getStartTime()
    {
        return _startTime;
    }

    public double getEndTime()
    {
        return _endTime;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name != null ? name : "";
    }

    @Override
    public String toString()
    {
        return "chapter " + _name + " [" + _startTime + ", " + _endTime + ")";
    }
}
