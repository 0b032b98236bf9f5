// Stand-in for the Flutter embedding, which no registry here serves: only what MainActivity uses.
package io.flutter.plugin.common

/** Joins the native channels to the Dart side by channel name; messages pass as objects, not bytes. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What native code sends with invokeMethod reaches the Dart side here: (channel name, call). */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    /** Hands a call from Dart to the handler registered under [channel]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks error(), which Flutter's MethodChannel.Result declares beside success and
     * notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListener?.invoke(name, MethodCall(method, arguments))
    }
}
