// Stand-in for Adobe TVSDK's logging entry point: hands out Loggers.
package com.adobe.mediacore.logging;

public final class Log {
    private Log() {
    }

    public static Logger getLogger(String tag) {
        return new Logger();
    }
}
