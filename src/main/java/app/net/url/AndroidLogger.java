/*
 * Logger that sends messages to android.util.Log at error level. println first checks the enabled
 * flag and the minimum level. The debug, info and warn cases print nothing. ERROR goes to Log.e.
 * The assert and 8 cases use Log.wtf only when the SDK number is above 8, and fall back to Log.e
 * otherwise.
 */
package app.net.url;

import android.os.Build;
import android.util.Log;

/**
 * Logger writing to the Android log; only error and wtf levels produce output.
 */
public class AndroidLogger implements Logger {

    boolean enabled = true;
	/**
	 * Minimum priority accepted by isLoggable; VERBOSE is the lowest standard Log level, so by
	 * default no level is filtered out.
	 */
	int level = Log.VERBOSE;

   
    private void logWtf(String tag, String msg, Throwable throwable) {
        Log.wtf(tag, msg, throwable);
    }

    /**
     * Every call passes ERROR, so it prints whenever enabled is true, because ERROR is at least
     * VERBOSE.
     */
    @Override
    public void log(String tag, String msg, Throwable throwable) {
        println(Log.ERROR, tag, msg, throwable);
    }

    public boolean isEnabled(){
    	return enabled;
    }

    public void println(int level, String tag, String msg, Throwable throwable) {
        if (isEnabled() && isLoggable(level)) {
            switch(level) {
                case Log.DEBUG:
                    break;
                case Log.INFO:
                    break;
                case Log.WARN:
                    break;
                case Log.ERROR:
                    Log.e(tag, msg, throwable);
                    break;
                // Log.ASSERT and 8 are the wtf level; Log.wtf is only used above SDK 8
                case Log.ASSERT:
                case 8:
                    // Build.VERSION.SDK is a String, so it is parsed to an int before the
                    // comparison.
                    if(Integer.valueOf(Build.VERSION.SDK) > 8) {
                        logWtf(tag, msg, throwable);
                    }
                    else {
                        Log.e(tag, msg, throwable);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isLoggable(int priority) {
        return priority >= level;
    }
}
