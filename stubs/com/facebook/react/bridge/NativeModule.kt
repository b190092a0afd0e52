// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}
