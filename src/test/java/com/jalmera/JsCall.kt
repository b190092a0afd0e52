/*
 * Runs the target method inside the constructor, so the result fields are already set when
 * construction returns, provided the module settles synchronously.
 */
package com.jalmera

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Plays the JS side: calls a module's @ReactMethod by module and method name through the
 * application's React host, and keeps how the promise settled.
 */
class JsCall(moduleName: String, methodName: String, vararg args: String) : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  init {
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    // start does nothing if the host is already running, so tests that never launch MainActivity
    // still get modules.
    host.start()
    val module = host.currentReactContext!!.getNativeModule(moduleName)!!
    // The string arguments fill the leading parameters and this object is passed last as the
    // promise; a wrong argument count makes invoke throw.
    module.javaClass.methods
      .first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      .invoke(module, *args, this)
  }

  /**
   * Only valid after a resolve with a map; after a reject or another value the cast throws.
   */
  val map: Map<String, Any?> get() = (value as WritableMap).toHashMap()

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
  }

  override fun toString(): String =
    if (code != null) "reject $code $message" else "resolve " + ((value as? WritableMap)?.let { JSONObject(map) } ?: value)
}
