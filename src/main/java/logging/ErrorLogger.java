package logging;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Crash reporting facade (Crashlytics-style exceptions with custom keys). Crash reporting is not
 * served here: exceptions go to the log with the keys set so far.
 */
public class ErrorLogger {

    private static final ErrorLogger INSTANCE = new ErrorLogger();

    private final Map<String, String> keys = new LinkedHashMap<>();

    public static ErrorLogger getInstance() {
        return INSTANCE;
    }

    public synchronized void setKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void logException(Throwable e) {
        Log.e("ErrorLogger", "non-fatal " + keys, e);
    }
}
