package ai.talmerix.gpsprobe

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.util.Locale
import kotlin.concurrent.thread

object Geocode {

    /**
     * Requires a decimal point in both numbers, so "40,-74" goes to the geocoder instead; the
     * ranges are not checked.
     */
    private val LATLNG = Regex("""^\s*(-?\d{1,3}\.\d+)\s*,\s*(-?\d{1,3}\.\d+)\s*$""")

    data class Point(val lat: Double, val lng: Double, val label: String)

    /** Resolve a free-form query (a place name / address, or "lat,lng") into a point.
     *  `done` gets either a point or an error message. */
    fun resolve(ctx: Context, query: String, done: (Point?, String?) -> Unit) {
        // Coordinates skip the geocoder entirely, so they still work on devices without one; the
        // label is the raw query.
        LATLNG.find(query)?.let { m ->
            val lat = m.groupValues[1].toDouble(); val lng = m.groupValues[2].toDouble()
            done(Point(lat, lng, query), null); return
        }
        if (!Geocoder.isPresent()) { done(null, "No geocoder on this device. Enter coordinates as lat,lng."); return }
        val gc = Geocoder(ctx, Locale.US)
        if (Build.VERSION.SDK_INT >= 33) {
            gc.getFromLocationName(query, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) = first(addresses, query, done)
                override fun onError(msg: String?) = done(null, msg ?: "geocoder error")
            })
        } else {
            // The blocking call runs on this worker thread, and done is called from it too, not
            // from the main thread.
            thread {
                try { first(gc.getFromLocationName(query, 1), query, done) }
                catch (e: Exception) { done(null, e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /** Lat/lng -> short human label. With no geocoder or on failure it
     *  falls back to the coordinate string. */
    fun reverse(ctx: Context, lat: Double, lng: Double, done: (String) -> Unit) {
        // Locale.US keeps a dot separator, e.g. 40.712776,-74.005974 gives "40.71278,-74.00597",
        // which LATLNG parses back.
        val coord = String.format(Locale.US, "%.5f,%.5f", lat, lng)
        if (!Geocoder.isPresent()) { done(coord); return }
        val gc = Geocoder(ctx, Locale.US)
        if (Build.VERSION.SDK_INT >= 33) {
            gc.getFromLocation(lat, lng, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) =
                    done(addresses.firstOrNull()?.getAddressLine(0) ?: coord)
                override fun onError(msg: String?) = done(coord)
            })
        } else {
            thread {
                try { done(gc.getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0) ?: coord) }
                catch (e: Exception) { done(coord) }
            }
        }
    }

    /** Hands done the first address as a point, or a message when there is none. */
    private fun first(list: List<Address>?, query: String, done: (Point?, String?) -> Unit) {
        val p = list?.firstOrNull()?.let { Point(it.latitude, it.longitude, it.getAddressLine(0) ?: query) }
        done(p, if (p == null) "No place found for \"$query\"" else null)
    }
}
