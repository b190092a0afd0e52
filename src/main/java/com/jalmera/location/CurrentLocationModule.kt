/*
 * Exposes a one-shot location read to JavaScript that never asks for new updates: it picks the
 * freshest cached fix across providers and resolves coordinates, accuracy and time as doubles, or
 * rejects with one of two codes.
 */
package com.jalmera.location

import android.content.Context
import android.location.LocationManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CurrentLocationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "OW3CurrentLocation"

  /**
   * Resolves the newest last-known fix of all providers. A missing permission throws and
   * rejects E_LOCATION.
   */
  @ReactMethod
  fun getCurrentLocation(promise: Promise) {
    try {
      val manager = reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      // Every provider, including disabled ones, is asked for its cached fix; nulls drop out and
      // the greatest time wins, so GPS at 2000 ms beats network at 1000 ms.
      val location = manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
      // Reached when there are no providers or no cached fixes, with a code separate from the
      // E_LOCATION failure path.
      if (location == null) {
        promise.reject("E_LOCATION_UNAVAILABLE", "No location fix is available", null)
        return
      }
      val result = Arguments.createMap()
      result.putDouble("latitude", location.latitude)
      result.putDouble("longitude", location.longitude)
      result.putDouble("accuracy", location.accuracy.toDouble())
      result.putDouble("timestamp", location.time.toDouble())
      promise.resolve(result)
    } catch (throwable: Throwable) {
      promise.reject("E_LOCATION", throwable.message, throwable)
    }
  }
}
