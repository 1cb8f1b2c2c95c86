// Stand-in for Flutter's MethodChannel.Result: the answer to one Dart-side call.
package io.flutter.plugin.common;

public interface ResultCallback {

    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
