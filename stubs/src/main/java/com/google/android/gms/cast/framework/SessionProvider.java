// Stand-in for the Cast framework's SessionProvider: the type of an OptionsProvider's additional
// session providers; the stand-in framework starts cast sessions only.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
