/*
 * The Dart side for the example and the tests: calls HostActivity's channels through the stand-in
 * messenger of its engine, as Dart does.
 */
package com.eldetor.eldetor_app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** The reply to a method that the channel does not implement. */
object NotImplemented

/**
 * Calls [method] on [channel] and answers the success value, NotImplemented or "error:<code>".
 * Idles the main looper until the reply arrives, for replies posted from another thread.
 */
fun HostActivity.call(channel: String, method: String, args: Map<String, Any?>? = null): Any? {
    var reply: Any? = null
    var done = false
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode"; done = true }
        override fun notImplemented() { reply = NotImplemented; done = true }
    })
    repeat(1000) {
        if (!done) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() }
    }
    return reply
}
