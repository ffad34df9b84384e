// Stand-in for the Cast framework's CastMediaOptions: the activity that shows the expanded controls.
package com.google.android.gms.cast.framework.media;

/**
 * Keeps just the expanded-controls activity; the Cast library's version also holds notification
 * options.
 */
public class CastMediaOptions {
    private final String mExpandedControllerActivityClassName;

    private CastMediaOptions(Builder builder) {
        mExpandedControllerActivityClassName = builder.mExpandedControllerActivityClassName;
    }

    public String getExpandedControllerActivityClassName() {
        return mExpandedControllerActivityClassName;
    }

    public static final class Builder {
        private String mExpandedControllerActivityClassName;

        public Builder setExpandedControllerActivityClassName(String className) {
            mExpandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(this);
        }
    }
}
