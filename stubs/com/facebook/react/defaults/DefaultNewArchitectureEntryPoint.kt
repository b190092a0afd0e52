// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /** No renderer runs here, so Fabric is off. */
  @JvmStatic
  val fabricEnabled: Boolean = false
}
