/*
 * Tests Geocode.resolve and Geocode.reverse, first with Robolectric reporting no geocoder and then
 * with a shadow Geocoder that knows one place. The helpers read the callback's result as soon as
 * the call returns. They therefore depend on both code paths calling back before resolve or
 * reverse returns.
 */
package ai.talmerix.gpsprobe

import android.location.Address
import android.location.Geocoder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGeocoder
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GeocodeTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A geocoder that knows one place. */
    @Implements(Geocoder::class)
    class CapitolGeocoder {
        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
            listener.onGeocode(if (name == "State Capitol") mutableListOf(CAPITOL) else mutableListOf())

        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int, listener: Geocoder.GeocodeListener) =
            listener.onGeocode(mutableListOf(CAPITOL))

        companion object {
            val CAPITOL = Address(Locale.US).apply {
                latitude = 44.955; longitude = -93.102; setAddressLine(0, "75 MLK Blvd, St Paul")
            }

            // Static and true, so Geocode takes its geocoder path while this shadow is installed.
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }
    }

    private fun resolve(query: String): Pair<Geocode.Point?, String?> {
        var result: Pair<Geocode.Point?, String?>? = null
        Geocode.resolve(app, query) { p, e -> result = p to e }
        // The !! throws if the callback has not run by the time resolve returns.
        return result!!
    }

    private fun reverse(lat: Double, lng: Double): String {
        var label = ""
        Geocode.reverse(app, lat, lng) { label = it }
        return label
    }

    @Test
    fun coordinatesNeedNoGeocoderAndOtherQueriesDo() {
        ShadowGeocoder.setIsPresent(false)
        // Coordinates resolve without a geocoder, and the label here equals the typed text.
        assertEquals(Geocode.Point(40.7128, -74.006, "40.7128, -74.0060") to null, resolve("40.7128, -74.0060"))
        // "40,-74" is not taken as coordinates and gets the no-geocoder message.
        assertEquals(null to "No geocoder on this device. Enter coordinates as lat,lng.", resolve("40,-74"))
        // Without a geocoder, reverse gives the coordinates at five decimals.
        assertEquals("40.71280,-74.00600", reverse(40.7128, -74.006))
    }

    @Test
    @Config(shadows = [CapitolGeocoder::class])
    fun geocoderGivesAPointOrAMessageAndReverseGivesALabel() {
        assertEquals(Geocode.Point(44.955, -93.102, "75 MLK Blvd, St Paul") to null, resolve("State Capitol"))
        // An empty result gives a message with the query in quotes.
        assertEquals(null to "No place found for \"Nowhere\"", resolve("Nowhere"))
        assertEquals("75 MLK Blvd, St Paul", reverse(44.955, -93.102))
    }
}
