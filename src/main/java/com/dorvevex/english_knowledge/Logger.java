/*
 * Joins the parts with no separator and writes them as one warning-level log line.
 */
package com.dorvevex.english_knowledge;

import android.util.Log;

public final class Logger {

    public static void log(String... parts) {
        Log.w("english_knowledge", String.join("", parts));
    }
}
