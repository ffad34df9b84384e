// Stand-in for the native engine (the C++ library that CYIActivity loads): its shadows log every
// native call here and answer from the values below, which a run may set.
package engine;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Engine {
    public static final String TAG = "Engine";
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static boolean onCreateResult;
    public static boolean surfaceCreatedResult;
    public static boolean backPressedHandled;
    public static byte[] savedState;
    public static byte[] restoredState;
    public static int inputType;
    public static int actionType;
    public static int maxChars;
    public static int initialSelection;
    public static boolean backKeyPressedPreIME;
    public static boolean webViewVisible;
    public static int backgroundResumePolicy;
    public static Function<String, String> socketResponse;

    static {
        reset();
    }

    private Engine() {
    }

    /** Puts every answer back to the engine's defaults and forgets the calls. */
    public static void reset() {
        calls.clear();
        onCreateResult = true;
        surfaceCreatedResult = true;
        backPressedHandled = false;
        savedState = "engine-state".getBytes();
        restoredState = null;
        inputType = 0;
        actionType = 0;
        maxChars = 256;
        initialSelection = 0;
        backKeyPressedPreIME = true;
        webViewVisible = true;
        backgroundResumePolicy = 0;
        socketResponse = line -> "OK " + line + "\n";
    }

    /** Logs `Class.method(arguments)`, arrays as lists. */
    public static void log(String call, Object... args) {
        StringBuilder sb = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(format(args[i]));
        }
        String line = sb.append(')').toString();
        calls.add(line);
        Log.i(TAG, line);
    }

    public static String format(Object o) {
        if (o instanceof Surface) {
            return "surface";
        }
        if (o instanceof AssetManager) {
            return "assets";
        }
        if (o != null && o.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                items.add(format(Array.get(o, i)));
            }
            return items.toString();
        }
        return String.valueOf(o);
    }

    /** The logged calls that start with the given prefix, e.g. "AdobeTvsdkPlayer.nativeAdStarted". */
    public static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String c : calls) {
                if (c.startsWith(prefix)) {
                    found.add(c);
                }
            }
        }
        return found;
    }
}
