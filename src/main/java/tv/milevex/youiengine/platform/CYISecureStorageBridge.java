/*
 * Stores, reads and removes string values in a private SharedPreferences file whose name is a
 * static field, "app_setting" unless setName changes it. Each operation opens the file by the
 * current name, so setName must run before values are written or they go to the other file. Writes
 * pass through commitChange, which applies asynchronously on Gingerbread and later and commits
 * synchronously before it.
 */
package tv.milevex.youiengine.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class CYISecureStorageBridge
{
    private static String LOG_TAG = "SecureStorageItemBridge";
    private static String mPrefName = "app_setting";

    /**
     * Affects only later calls; values written under the old name stay in that file.
     */
    public static void setName(String name) { mPrefName = name; }

	// SET
	// ----

	public static void storeValue(String key, String value, Context context) {
        SharedPreferences settings = context.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);

            // On the apply() path commitChange always reports success, so this log fires only on
            // the commit path.
            if (!commitChange(editor)) {
                Log.e(LOG_TAG, "Failed to commit '" + key + "' to secure storage");
            }
        }
        else {
            Log.e(LOG_TAG, "Failed to find secure storage file when storing a value");
        }
	}

	// GET
	// ----

	public static String retrieveValue(String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        String value = null;
        if (settings != null) {
            // Null when the key was never stored or has been removed.
            value = settings.getString(key, null);
        }
        else {
            Log.e(LOG_TAG, "Failed to find secure storage file when retrieving a value");
        }
        
		return value;
	}
	
	// REMOVE
	// ------

	public static void removeValue(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);

            if (!commitChange(editor)) {
                Log.e(LOG_TAG, "Failed to remove '" + key + "' from secure storage");
            }
        }
        else {
            Log.e(LOG_TAG, "Failed to find secure storage file when removing a value");
        }
    }

	// APPLY CHANGE
	// ------------
	
	@TargetApi (Build.VERSION_CODES.GINGERBREAD) private static boolean commitChange(SharedPreferences.Editor editor)
    {
        // apply() is only available from Gingerbread; older versions fall back to commit()
        boolean didCommit = true;
        // apply() queues the disk write and returns nothing, so success is assumed; commit()
        // writes before returning and reports the outcome.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        }
        else {
            didCommit = editor.commit();
        }
        
        return didCommit;
	}
}
