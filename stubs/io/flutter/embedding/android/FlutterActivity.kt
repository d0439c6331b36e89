/*
 * Stand-in for the Flutter embedding's FlutterActivity (no reachable registry serves it): an
 * Activity that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine. It shows
 * no Flutter UI and runs no Dart.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made in onCreate; the Dart side reaches the channels through its messenger. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
