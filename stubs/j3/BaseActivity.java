// Stand-in for Flutter's activity: Flutter's engine is not served here. A Dart-side call on a
// method channel arrives as onMethodCall, which answers notImplemented() unless overridden.
package j3;

import android.app.Activity;

import java.util.Map;

import t3.ResultCallback;

public class BaseActivity extends Activity {

    public void onMethodCall(String channel, String method, Map<String, Object> arguments, ResultCallback result) {
        result.notImplemented();
    }
}
