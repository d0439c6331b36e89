/*
 * Stand-in for the Flutter embedding's MethodChannel (no reachable registry serves it): a named
 * channel on a BinaryMessenger, with no codec.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /** Sends a call to the Dart side; this stand-in's Dart side gives no reply to callback. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.dartListener?.invoke(name, MethodCall(method, arguments))
    }
}
