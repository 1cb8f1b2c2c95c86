/*
 * Both methods only write warning-level log lines; warn appends detail's string form straight
 * after message, with no separator.
 */
package com.dorvevex.english_knowledge;

import android.util.Log;

public final class Notifier {

    public static void show(String message) {
        Log.w("english_knowledge", message);
    }

    public static void warn(String message, Object detail) {
        Log.w("english_knowledge", message + detail);
    }
}
