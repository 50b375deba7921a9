// Stand-in for the voice, menu and update server (voice.example, menu-host.example), which can't be
// reached here. HTTPS on 127.0.0.1:443 with stubs/server.p12; stubs/hosts points the code's own
// URLs at it. POST /api/gps/speak answers a WAV tone that follows the instruction's length and marks
// the text it cannot translate; any GET serves the file at that path under the given folder.
package ai.talmerix.gpsprobe

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {

    private const val RATE = 8000

    fun start(root: File = File("stubs/www"), port: Int = 443): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/server.p12").use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        val seen = HashSet<String>()
        server.createContext("/") { ex ->
            if (ex.requestMethod == "POST" && ex.requestURI.path == "/api/gps/speak") speak(ex, seen)
            else serveFile(ex, root)
        }
        server.start()
        return server
    }

    private fun speak(ex: HttpExchange, seen: MutableSet<String>) {
        val began = System.currentTimeMillis()
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val instruction = runCatching { JSONObject(body).optString("instruction") }.getOrDefault("")
        if (instruction.isEmpty()) return send(ex, 400, ByteArray(0))
        val cache = if (synchronized(seen) { seen.add(body) }) "miss" else "hit"
        val wav = tone(instruction.length * 40)
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.responseHeaders.add("X-Gps-Hmong", URLEncoder.encode("hmn: $instruction", "UTF-8"))
        ex.responseHeaders.add("X-Gps-Ms", (System.currentTimeMillis() - began).toString())
        ex.responseHeaders.add("X-Gps-Cache", cache)
        send(ex, 200, wav)
    }

    private fun serveFile(ex: HttpExchange, root: File) {
        val f = File(root, ex.requestURI.path.trimStart('/'))
        if (ex.requestMethod != "GET" || !f.isFile) send(ex, 404, ByteArray(0))
        else send(ex, 200, f.readBytes())
    }

    fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    /** A 16-bit PCM mono WAV holding a 440 Hz tone of [ms] milliseconds. */
    private fun tone(ms: Int): ByteArray {
        val n = RATE * ms / 1000
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        fun int(v: Int) = d.writeInt(Integer.reverseBytes(v))
        fun short(v: Int) = d.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        d.writeBytes("RIFF"); int(36 + n * 2); d.writeBytes("WAVEfmt ")
        int(16); short(1); short(1); int(RATE); int(RATE * 2); short(2); short(16)
        d.writeBytes("data"); int(n * 2)
        for (i in 0 until n) short((Math.sin(2 * Math.PI * 440 * i / RATE) * 8000).toInt())
        return out.toByteArray()
    }
}
