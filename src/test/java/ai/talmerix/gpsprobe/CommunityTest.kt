package ai.talmerix.gpsprobe

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CommunityTest : AppTest() {

    @Test
    fun refreshFetchesParsesAndCachesTheMenu() {
        val menu = Community.refresh(app)!!
        // The server's default menu has two subjects, and Clinics has an empty range.
        assertEquals(listOf("Markets" to "12/12-12/19", "Clinics" to ""), menu.map { it.name to it.range })
        assertEquals(listOf("1001 Johnson Pkwy, St Paul, MN", "44.94880,-93.08610"), menu[0].entries.map { it.destination() })
        assertEquals(Community.signature(menu), Community.signature(Community.cached(app)))
    }

    @Test
    fun entriesWithoutADestinationAreDropped() {
        // "Half" has only a latitude, "None" has no place, and the last entry has an empty label;
        // only "Street" is kept. This range object reads back as an empty string.
        answer("/api/gps/menu", 200, """{"subjects":[{"name":"Shops","range":{"from":"2026-1-5","to":"2026-01-09"},"entries":[
            {"label":"Street","address":"1 Main St"},{"label":"Half","lat":44.9},{"label":"None"},{"label":"","address":"2 Main St"}]}]}""")
        val shops = Community.refresh(app)!!.single()
        assertEquals(listOf("Street"), shops.entries.map { it.label })
        assertEquals("", shops.range)
    }

    @Test
    fun failedRefreshKeepsTheCache() {
        val good = Community.signature(Community.refresh(app)!!)
        answer("/api/gps/menu", 500)
        // Both an HTTP 500 and a body that does not parse give null.
        assertNull(Community.refresh(app))
        answer("/api/gps/menu", 200, "not json")
        assertNull(Community.refresh(app))
        assertEquals(good, Community.signature(Community.cached(app)))
    }

    @Test
    fun garbledCacheReadsAsEmpty() {
        // Writes to the same preferences file and key that Community.cached reads.
        app.getSharedPreferences("gpsMenuCache", Context.MODE_PRIVATE).edit().putString("menuJson", "{oops").commit()
        assertEquals(emptyList<Community.Subject>(), Community.cached(app))
    }
}
