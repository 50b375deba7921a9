/*
 * Builds a one-column screen in code and wires it to the app's shared singletons. onCreate starts
 * the NavInfoDump log, then subscribes the turn text to NavBus and the status text to Arrival, and
 * starts the update check. It then shows the cached Community menu and refreshes that menu on a
 * background thread. go() resolves the typed destination through Geocode; on success it stores the
 * text in RecentAddresses and resets Arrival, Speaker and PromptSchedule for a new route. redraw()
 * rebuilds the list from recent destinations plus the menu.
 */
package ai.talmerix.gpsprobe

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.apps.gmm.base.components.gmmrecyclerview.GmmRecyclerView
import kotlin.concurrent.thread

/**
 * The app's launcher: shows the current turn, takes a destination, and lists recent destinations
 * and the menu of places. The navigation engine binds NavForwardingService by itself.
 */
class MainActivity : Activity() {

    /**
     * These are public and lateinit: onCreate sets them, and MainActivityTest reads turn, status,
     * field and list directly.
     */
    lateinit var turn: TextView
    lateinit var status: TextView
    lateinit var field: EditText
    lateinit var list: GmmRecyclerView
    private val rows = Rows()
    /**
     * The menu currently shown; it is replaced only on the UI thread, either at start or when a
     * refresh differs.
     */
    private var menu: List<Community.Subject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started first, so that the steps below that write to the log have a file.
        NavInfoDump.start(filesDir)
        turn = TextView(this)
        status = TextView(this)
        field = EditText(this).apply { hint = "Destination or lat,lng"; setSingleLine() }
        list = GmmRecyclerView(this, null).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = rows
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(turn)
            addView(status)
            addView(field)
            addView(Button(this@MainActivity).apply { text = "Go"; setOnClickListener { go() } })
            addView(Button(this@MainActivity).apply {
                text = "Clear recent"
                setOnClickListener { RecentAddresses.clear(this@MainActivity); redraw() }
            })
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        // English and Hmong go on separate lines, for example "Turn left\nTig laug"; listOfNotNull
        // drops a missing Hmong line, and a null turn blanks the view.
        NavBus.observe { t -> turn.text = t?.let { listOfNotNull(it.english, it.hmong).joinToString("\n") } ?: "" }
        // Only the status text is posted to the UI thread; NavBus.clear and Speaker.stop run on
        // whatever thread Arrival calls back on.
        Arrival.bind { why ->
            runOnUiThread { status.text = "Arrived ($why)" }
            NavBus.clear()
            Speaker.stop()
        }
        UpdateCheck.run(this, "https://voice.example")
        // The cached copy is shown at once, so the list is filled while the network refresh runs.
        menu = Community.cached(this)
        redraw()
        thread {
            // A null refresh means it failed, so the cached menu stays on screen.
            val fresh = Community.refresh(this) ?: return@thread
            runOnUiThread {
                // Comparing signatures skips a redraw when the fetched menu matches what is shown.
                if (Community.signature(fresh) != Community.signature(menu)) {
                    menu = fresh
                    redraw()
                }
            }
        }
    }

    override fun onDestroy() {
        // Detaches the observer so NavBus stops writing into this activity's views.
        NavBus.observe(null)
        super.onDestroy()
    }

    private fun go() {
        val text = field.text.toString()
        // The callback may arrive on another thread, so all view work is posted with
        // runOnUiThread.
        Geocode.resolve(this, text) { point, error ->
            runOnUiThread {
                when {
                    point != null -> {
                        // The text is stored as typed, not as the resolved label, and the route
                        // state is reset before the list is redrawn.
                        RecentAddresses.add(this, text)
                        Arrival.reset()
                        Speaker.reset()
                        PromptSchedule.onRouteChanged()
                        redraw()
                        // The label comes from a reverse lookup; with no geocoder, coordinates
                        // come back as "40.71280,-74.00600".
                        Geocode.reverse(this, point.lat, point.lng) { label ->
                            runOnUiThread { status.text = "Navigating to $label" }
                        }
                    }
                    // When both point and error are null, nothing on screen changes.
                    error != null -> status.text = error
                }
            }
        }
    }

    /** Recent destinations, then each subject of the menu with its entries. */
    private fun redraw() {
        // A recent destination pairs its text with itself, so a tap copies it into the field. A
        // heading pairs with null and reads "Markets 12/12-12/19", or just "Clinics" when the
        // range is empty. Entries are indented two spaces.
        rows.items = RecentAddresses.all(this).map { it to it } + menu.flatMap { s ->
            listOf((if (s.range.isEmpty()) s.name else "${s.name} ${s.range}") to null) +
                s.entries.map { "  " + it.label to it.destination() }
        }
        rows.notifyDataSetChanged()
    }

    /** Rows of (shown text, destination put into the field on a tap; null for a heading). */
    private inner class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The list is replaced as a whole, and the caller must call notifyDataSetChanged
         * afterwards.
         */
        var items: List<Pair<String, String?>> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 16, 24, 16) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (text, destination) = items[position]
            (holder.itemView as TextView).text = text
            // A heading passes a null listener, which also removes any listener left on a recycled
            // row, so tapping a heading does nothing.
            holder.itemView.setOnClickListener(destination?.let { View.OnClickListener { field.setText(destination) } })
        }
    }
}
