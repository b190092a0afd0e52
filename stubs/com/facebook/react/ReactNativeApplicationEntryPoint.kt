// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; there are none to load on a JVM. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
