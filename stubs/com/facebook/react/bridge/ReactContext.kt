// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  internal val nativeModules = LinkedHashMap<String, NativeModule>()

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]
}
