// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
