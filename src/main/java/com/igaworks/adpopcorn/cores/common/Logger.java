package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.util.Log;

/**
 * Writes to android.util.Log at the given level (Log.DEBUG is 3).
 */
public final class Logger {

    private Logger() {
    }

    public static void log(Context context, String tag, String message, int level) {
        // String.valueOf writes a null message as "null".
        Log.println(level, tag, String.valueOf(message));
    }
}
