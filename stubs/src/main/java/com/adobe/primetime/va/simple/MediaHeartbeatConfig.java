// Stand-in for Adobe Media Heartbeat's MediaHeartbeatConfig: the tracking settings.
package com.adobe.primetime.va.simple;

public class MediaHeartbeatConfig {
    public String trackingServer;
    public String channel;
    public String ovp;
    public String appVersion;
    public String playerName;
    public boolean ssl;
    public boolean debugLogging;

    @Override
    public String toString() {
        return "trackingServer=" + trackingServer + " channel=" + channel + " ovp=" + ovp + " appVersion=" + appVersion
                + " playerName=" + playerName + " ssl=" + ssl + " debugLogging=" + debugLogging;
    }
}
