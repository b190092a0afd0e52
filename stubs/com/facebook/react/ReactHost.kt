// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

/** On start, builds one ReactApplicationContext and registers every package's modules by name. */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    packages.flatMap { it.createNativeModules(reactContext) }.forEach { reactContext.nativeModules[it.getName()] = it }
    currentReactContext = reactContext
  }
}
