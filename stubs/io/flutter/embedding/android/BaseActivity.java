// Stand-in for Flutter's activity: Flutter's engine is not served here. A Dart-side call on a
// method channel arrives as onMethodCall, which answers notImplemented() unless overridden.
package io.flutter.embedding.android;

import android.app.Activity;

import java.util.Map;

import io.flutter.plugin.common.ResultCallback;

public class BaseActivity extends Activity {

    public void onMethodCall(String channel, String method, Map<String, Object> arguments, ResultCallback result) {
        result.notImplemented();
    }
}
