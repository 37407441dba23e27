// Stand-in for the services that the SDK talks to, on one HTTP server on 127.0.0.1: the log
// service, the device-id service and the sign-in service (sign-in page, token and profile) of
// one user. Point the SDK at it with the system property sdk.http.base = url.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StandInServer(private val userName: String, private val clientToken: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** The log events received. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** Device data (as JSON) to the id given for it. */
    val devices = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Map<String, String>>()
    private val tokens = ConcurrentHashMap<String, JSONObject>()
    private val openId = random()
    private val unionId = random()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** Opens the sign-in page here with the query of [authorizeUrl] and gives the redirect it answers. */
    fun follow(authorizeUrl: String): String {
        val connection = URL(url + URL(authorizeUrl).file).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location")
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val path = exchange.requestURI.path
        when (path) {
            "/openlog/v1/event" -> {
                events.add(JSONObject(String(body)))
                ok(exchange, null)
            }
            "/device/v1/query" -> {
                val params = JSONObject(String(body))
                if (!params.has("client_id")) return fail(exchange, "invalid_request")
                val device = params.optJSONObject("themis_data")?.toString() ?: params.getString("install_id")
                ok(exchange, JSONObject().put("id", devices.getOrPut(device) { random() }))
            }
            "/authorize" -> {
                val query = parseForm(exchange.requestURI.rawQuery)
                // This stub issues a code for any query with no sign-in step and no check of
                // client_id or redirect_uri, whereas an OAuth 2.0 authorization server
                // authenticates the user first.
                val code = random()
                codes[code] = query
                val location = "${query["redirect_uri"]}?state=${encode(query["state"])}&code=$code&name=${encode(userName)}"
                exchange.responseHeaders.add("Location", location)
                exchange.sendResponseHeaders(302, -1)
            }
            "/oauth2/v1/token" -> token(exchange, body)
            "/account/profile/v1", "/account/basic-info/v1" -> {
                val authorization = exchange.requestHeaders.getFirst("Authorization") ?: ""
                // This stub checks only that the kid was issued and does not verify the mac value,
                // whereas a MAC-token resource server recomputes and compares the mac.
                val kid = Regex("^MAC id=\"([^\"]+)\"").find(authorization)?.groupValues?.get(1)
                if (kid == null || !tokens.containsKey(kid)) return fail(exchange, "invalid_token", 401)
                val profile = JSONObject().put("openid", openId).put("unionid", unionId)
                    .put("name", userName).put("avatar", "$url/avatar.png")
                if (path == "/account/profile/v1") profile.put("email", "$userName@example.com")
                ok(exchange, profile)
            }
            else -> fail(exchange, "not_found", 404)
        }
    }

    /** Checks the request's signature, then grants a token for a code it issued or a token to refresh. */
    private fun token(exchange: HttpExchange, body: ByteArray) {
        val headers = exchange.requestHeaders
        val signed = "POST\nhttp://${headers.getFirst("Host")}${exchange.requestURI}\n" +
            "${headers.getFirst("X-SDK-Timestamp")}\n${headers.getFirst("X-SDK-Nonce")}\n"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(clientToken.toByteArray(), "HmacSHA256")) }
        val sign = Base64.getEncoder().encodeToString(mac.doFinal(signed.toByteArray() + body))
        if (headers.getFirst("X-SDK-Sign") != sign) return fail(exchange, "invalid_client")
        val form = parseForm(String(body))
        val scope = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"])
                ?.takeIf { it["client_id"] == form["client_id"] && it["code_challenge"] == s256(form["code_verifier"] ?: "") }
                ?.get("scope")?.replace(',', ' ')
            "refresh_token" -> tokens[form["token"]]?.getString("scope")
            else -> null
        } ?: return fail(exchange, "invalid_grant")
        val token = JSONObject().put("kid", random()).put("access_token", random()).put("token_type", "mac")
            .put("mac_key", random()).put("mac_algorithm", "hmac-sha-1").put("scope", scope)
        tokens[token.getString("kid")] = token
        ok(exchange, token)
    }

    private fun ok(exchange: HttpExchange, data: JSONObject?) =
        send(exchange, 200, JSONObject().put("success", true).put("data", data))

    private fun fail(exchange: HttpExchange, error: String, status: Int = 400) = send(
        exchange, status,
        JSONObject().put("success", false).put("data", JSONObject().put("error", error).put("error_description", error))
    )

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseForm(text: String?): Map<String, String> = (text ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    private fun random() = UUID.randomUUID().toString()
}
