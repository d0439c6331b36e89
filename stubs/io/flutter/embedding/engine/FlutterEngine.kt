/*
 * Stand-in for the Flutter embedding's FlutterEngine and its DartExecutor (no reachable registry
 * serves them): they only hold the BinaryMessenger that the channels are registered on.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
