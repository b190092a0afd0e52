// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react.bridge

/** Holds what is put in it; the caller reads it back with toHashMap. */
class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun putInt(key: String, value: Int) { values[key] = value }

  fun putDouble(key: String, value: Double) { values[key] = value }

  fun putNull(key: String) { values[key] = null }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
