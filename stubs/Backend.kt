// Stands in for the app's backend (q.domain), which can't be had here: a small HTTP server on
// 127.0.0.1 that answers the app's calls from a data folder (apps/, tables/), read at each request.
// The SMS gateway and the push service behind it are devices, not rebuilt: they only record what
// they would send.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Each request is logged in requests and then answered by its first path segment; a JSONException
 * while answering becomes status 400 with an empty body. Codes and tokens live only in memory: an
 * RRN_Scalar GetContent call with code 0 creates a fresh code and token, every other RRN_Scalar
 * call must carry that exact token, and ExecScalar, Send2FA_SMS and FCM_Scalar only check that the
 * code exists. GetAmount stores the card for its code, so SetAmount changes a balance only after a
 * GetAmount on the same code; otherwise it answers res false.
 */
class Backend(private val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = ConcurrentHashMap<String, String>()
    private val lastCard = ConcurrentHashMap<String, String>()
    private val amounts = ConcurrentHashMap<String, Double>()

    /** Each call as "path body", in the order they came. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** What the SMS gateway would send: recipient to text. */
    val sms: MutableList<Pair<String, String>> = Collections.synchronizedList(ArrayList())
    /** What the push service would send. */
    val pushes: MutableList<String> = Collections.synchronizedList(ArrayList())

    val url: String get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        requests.add("/$path $body")
        val (status, answer) = try {
            answer(path, body)
        } catch (ex: JSONException) {
            400 to ""
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, body: String): Pair<Int, String> {
        val forbidden = 403 to ""
        return when (path.substringBefore('/')) {
            "RRN_Scalar" -> {
                // RRN_Scalar/{method}/{db}/{code}/{token}/{password}/[true/]
                val p = path.split('/')
                val method = p[1]
                var code = p[3]
                if (method == "GetContent" && code == "0") {
                    code = UUID.randomUUID().toString()
                    tokens[code] = UUID.randomUUID().toString()
                } else if (tokens[code] != p[4]) {
                    return forbidden
                }
                val token = tokens[code]!!
                val head = JSONObject().put("rrn_code", code).put("rrn_token", token)
                val input = JSONObject(body)
                when (method) {
                    "GetContent" -> content(input, head)
                    "GetAmount" -> {
                        val card = input.getString("nfc_code")
                        lastCard[code] = card
                        200 to head.put("amount", amounts[card] ?: 0.0).toString()
                    }
                    "SetAmount" -> {
                        val card = lastCard[code]
                        if (card != null) amounts[card] = input.getString("amount").toDouble()
                        200 to head.put("res", card != null).toString()
                    }
                    else -> table(method, input, head)
                }
            }
            "ExecScalar" -> {
                // ExecScalar/{sp}/{db}/{code}/{input}
                val p = path.split('/', limit = 5)
                if (!tokens.containsKey(p[3])) return forbidden
                val file = File(dir, "tables/" + p[1] + ".json")
                if (!file.isFile) return 404 to ""
                val input = try { JSONObject(p[4]) } catch (ex: JSONException) { return 200 to "" }
                val rows = JSONObject(file.readText()).getJSONArray("rows")
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    if (input.keys().asSequence().all { row.has(it) && row.get(it).toString() == input.get(it).toString() })
                        return 200 to row.toString()
                }
                200 to ""
            }
            "Send2FA_SMS" -> {
                // Send2FA_SMS/{code}/{recipient}
                val p = path.split('/', limit = 3)
                if (!tokens.containsKey(p[1])) return forbidden
                val recipient = p[2]
                if (!Regex("\\+?\\d+").matches(recipient)) return 200 to "invalid recipient"
                sms.add(recipient to "verification code: " + Random.nextInt(100000, 1000000))
                200 to "ok"
            }
            "FCM_Scalar" -> {
                // FCM_Scalar/{method}/{code}/{fcm_token}/
                val p = path.split('/')
                if (!tokens.containsKey(p[2])) return forbidden
                pushes.add(body)
                200 to JSONObject().put("method", p[1]).put("rrn_code", p[2]).toString()
            }
            else -> 404 to ""
        }
    }

    /** GetContent: the files of the body's default_app when its version is older than apps/<app>/ver. */
    private fun content(input: JSONObject, head: JSONObject): Pair<Int, String> {
        val app = input.getString("default_app")
        val folder = File(dir, "apps/$app")
        if (!folder.isDirectory) return 404 to ""
        val ver = File(folder, "ver").readText().trim().toInt()
        head.put("initial_call", input.get("initial_call"))
        if (input.optInt("version") >= ver) return 200 to head.put("ver", JSONObject.NULL).toString()
        val grp = JSONArray()
        val codeList = JSONArray()
        for (ext in listOf(".js", ".css", ".html")) {
            val meta = JSONArray()
            val src = JSONArray()
            for (file in folder.listFiles()!!.filter { it.name.endsWith(ext) }.sortedBy { it.name }) {
                val name = file.name.removeSuffix(ext)
                meta.put(JSONObject().put("folder", app).put("file_name", name).put("content", file.readText()))
                src.put(JSONObject().put("folder", app).put("file_name", name)
                    .put("ignore_load", ext == ".css" && (name == "light" || name == "dark")))
            }
            grp.put(JSONObject().put("ext", ext).put("meta", meta))
            codeList.put(JSONObject().put("ext", ext).put("src", src))
        }
        return 200 to head.put("ver", ver).put("grp", grp).put("code_list", codeList).toString()
    }

    /** A cached select: the rows of tables/<method>.json newer than the body's ver. */
    private fun table(method: String, input: JSONObject, head: JSONObject): Pair<Int, String> {
        val file = File(dir, "tables/$method.json")
        if (!file.isFile) return 404 to ""
        val table = JSONObject(file.readText())
        val rows = table.getJSONArray("rows")
        val since = input.optInt("ver", -1)
        val data = JSONArray()
        val deleted = JSONArray()
        var ver = 0
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            ver = maxOf(ver, row.getInt("ver"))
            if (row.getInt("ver") <= since) continue
            if (!row.optBoolean("deleted")) data.put(row) else if (since != -1) deleted.put(row)
        }
        head.put("pk", table.getString("pk")).put("data", data).put("ver", ver)
        if (deleted.length() > 0) head.put("deleted", deleted)
        return 200 to head.toString()
    }
}
