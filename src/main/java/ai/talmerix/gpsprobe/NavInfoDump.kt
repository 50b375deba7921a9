/*
 * Sends JSON diagnostic lines to Logcat and, once start has set a file, appends them to that file
 * as well. dump turns any value into JSON text: scalars are quoted or printed as they are,
 * collections and arrays become lists, and other objects become maps of their getter results, with
 * depth falling by one at each level. record combines the two by dumping a payload at depth 3
 * inside an event line.
 */
package ai.talmerix.gpsprobe

import android.util.Log
import java.io.File
import java.lang.reflect.Modifier

/**
 * Writes diagnostic JSON lines to Logcat and to navinfo.jsonl.
 *
 * The serializer walks an arbitrary object graph with reflection rather than knowing NavInfo's
 * shape, so renamed or newly added getters show up in the log without code changes.
 */
object NavInfoDump {
    private const val TAG = "iSpeakGPS"

    private var logFile: File? = null

    /** Opens navinfo.jsonl in [dir] for appending. Returns the file path. */
    fun start(dir: File): String {
        val f = File(dir, "navinfo.jsonl")
        if (!f.exists()) f.createNewFile()
        logFile = f
        line("""{"event":"session_start","at":${System.currentTimeMillis()}}""")
        return f.absolutePath
    }

    fun file(): File? = logFile

    fun line(s: String) {
        // Adds a timestamp only to objects that have no "at" key, placing it first, so
        // {"event":"x"} becomes {"at":<ms>,"event":"x"}; record lines already carry "at" and are
        // not stamped twice.
        val stamped = if (s.startsWith("{") && !s.contains("\"at\":")) {
            """{"at":${System.currentTimeMillis()},${s.substring(1)}"""
        } else s
        Log.i(TAG, stamped)
        try {
            // Before start, logFile is null and lines go only to Logcat; a failed write is logged,
            // not thrown.
            logFile?.appendText(stamped + "\n")
        } catch (e: Exception) {
            Log.e(TAG, "write failed", e)
        }
    }

    /** Reflective serializer. `depth` guards against runaway graphs. */
    fun dump(obj: Any?, depth: Int = 1): String = when {
        obj == null -> "null"
        obj.isScalar() -> obj.scalar()
        obj is Collection<*> -> obj.joinToString(",", "[", "]") { dump(it, depth - 1) }
        obj.javaClass.isArray -> "[" + (0 until java.lang.reflect.Array.getLength(obj))
            .joinToString(",") { dump(java.lang.reflect.Array.get(obj, it), depth - 1) } + "]"
        // Depth only limits how far getters are walked into; collections and arrays below zero are
        // still expanded. From record's depth 3, objects are walked at depths 3 to 0 and become
        // their toString text at -1.
        depth < 0 -> obj.toString().scalar()
        else -> {
            val fields = ArrayList<String>()
            // Public no-argument getters.
            for (m in obj.javaClass.methods) {
                if (!Modifier.isPublic(m.modifiers)) continue
                if (m.parameterCount != 0) continue
                val n = m.name
                if (n == "toString" || n == "clone" || n == "hashCode") continue
                if (n == "getClass") continue
                if (!(n.startsWith("get") || n.startsWith("is") || n.startsWith("has"))) continue
                // For example, getStepNumber gives the key stepNumber and isEmpty gives empty.
                val key = n.removePrefix("get").removePrefix("is").removePrefix("has")
                    .replaceFirstChar { it.lowercase() }
                val v = try {
                    m.invoke(obj)
                } catch (e: Throwable) {
                    "<threw ${e.cause?.javaClass?.simpleName ?: e.javaClass.simpleName}>"
                }
                fields.add("\"$key\":${dump(v, depth - 1)}")
            }
            // An object with no usable getters becomes its quoted toString text.
            if (fields.isEmpty()) obj.toString().scalar()
            else fields.joinToString(",", "{", "}")
        }
    }

    private fun Any.isScalar() = this is String || this is Number || this is Boolean ||
        this is Char || this::class.java.isEnum

    private fun Any.scalar(): String = when (this) {
        is String -> "\"" + replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""
        is Number, is Boolean -> toString()
        else -> "\"" + toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""
    }

    fun record(kind: String, payload: Any?) {
        line("""{"event":"$kind","at":${System.currentTimeMillis()},"data":${dump(payload, 3)}}""")
    }
}
