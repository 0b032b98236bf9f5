// Stand-in for the Flutter embedding, which no registry here serves: only what MainActivity uses.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/** Runs no Dart: its messenger is where the Dart side (the example and the tests) meets the channels. */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    /**
     * Flutter's BinaryMessenger is an interface; here it is a concrete class.
     */
    val binaryMessenger = BinaryMessenger()
}
