/*
 * Opens a URL in an external activity through an ACTION_VIEW intent, and checks whether any
 * activity can handle http links.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class CYIWebBridge {
    private static final String LOG_TAG = "CYIWebBridge";

		public static boolean launchWebURL(String url, Context context)
    {
				boolean bStartedBrowser = false;

				String modifiedUrl = url;
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
						modifiedUrl = "http://" + url;
        }

        Uri parsedUrl = Uri.parse(modifiedUrl);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, parsedUrl);

				// Returns false when no activity handles the intent; the failure is logged rather
				// than thrown.
				try {
						context.startActivity(browserIntent);
						bStartedBrowser = true;
				}
				catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ("Failed to find an activity to view url:" + parsedUrl + "."));
		    }

				return bStartedBrowser;
    }

    public static boolean isBrowserAvailable(Context context) {
        // Only used to resolve an intent, never loaded; a non-null component means some app
        // handles http view intents.
        final String test_url = "http://www.browser-check.example";

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(test_url));
        ComponentName resolvedActivity = browserIntent.resolveActivity(context.getPackageManager());
        if(resolvedActivity != null) {
            return true;
        } else {
            return false;
        }
    }
}
