// Stand-in for Flutter's embedding: the activity that hosts the Dart side, and its engine.
package io.flutter.embedding.android

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

open class FlutterActivity : Activity() {
    /**
     * Never null here; Flutter's is null until attached.
     */
    val flutterEngine: FlutterEngine? = FlutterEngine()
}

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
