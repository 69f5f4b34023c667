// Stand-in for Flutter's method channels: the messenger hands the Dart side's calls to their channel.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) = handlers[channel]!!.onMethodCall(call, result)
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Null arguments throw here; Flutter's argument() returns null.
     */
    fun <T> argument(key: String) = (arguments as Map<*, *>)[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger?, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger?.handlers?.set(name, handler)
}
