// Stand-in for the Cast framework's OptionsProvider: the app's class, named in its manifest, that
// gives CastContext its options.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
