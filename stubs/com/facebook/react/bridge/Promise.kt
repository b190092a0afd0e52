// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react.bridge

/** The caller's to implement: the JS side, or whoever plays it. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String?, message: String?, throwable: Throwable?)
}
