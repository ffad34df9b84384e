// Stand-in for Play services' Api: names an API (e.g. Cast.API) and how its client reaches the service.
package com.google.android.gms.common.api;

import android.content.Context;

public final class Api<O> {
    /** Connects with the given options; gives what disconnects, or null when it cannot connect. */
    public interface Connector<O> {
        Runnable connect(Context context, O options);
    }

    final String mName;
    final Connector<O> mConnector;

    public Api(String name, Connector<O> connector) {
        mName = name;
        mConnector = connector;
    }
}
