/*
 * Checks that getCurrentLocation rejects while no provider has a cached fix, then returns the
 * newer of two seeded fixes with every field as a double.
 */
package com.jalmera.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.jalmera.JsCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrentLocationModuleTest {
  @Test
  fun resolvesTheNewestFixAndRejectsWithoutOne() {
    assertEquals("E_LOCATION_UNAVAILABLE", JsCall("OW3CurrentLocation", "getCurrentLocation").code)
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    fun fix(provider: String, latitude: Double, time: Long) = Location(provider).apply {
      this.latitude = latitude
      longitude = 114.1
      accuracy = 12f
      this.time = time
    }
    // GPS is seeded newer (2000 ms, latitude 22.5) than network (1000 ms, latitude 10.0), so GPS
    // must win on time alone.
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 22.5, 2000L))
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10.0, 1000L))
    val call = JsCall("OW3CurrentLocation", "getCurrentLocation")
    // Accuracy 12f and time 2000L come back as 12.0 and 2000.0.
    assertEquals(mapOf("latitude" to 22.5, "longitude" to 114.1, "accuracy" to 12.0, "timestamp" to 2000.0), call.map)
  }
}
