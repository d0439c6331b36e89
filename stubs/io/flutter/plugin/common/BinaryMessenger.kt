/*
 * Stand-in for the Flutter embedding's BinaryMessenger (no reachable registry serves it). It holds
 * the handler that each MethodChannel registers under its name, and plays the Dart side's end with
 * no codec: send delivers a MethodCall to a channel and its reply to a Result, and dartListener
 * receives what the platform sends to Dart with invokeMethod.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Receives (channel, call) for each invokeMethod of the platform side. */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    /** Calls a channel as the Dart side does; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
