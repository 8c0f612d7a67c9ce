/*
 * Local stand-in for the app's API server (care.example), which cannot be reached from here and is
 * a sign-in service that is not rebuilt. It serves, on 127.0.0.1 only, the five endpoints that
 * AuthApiService and ApiService declare, under /api/, and computes every answer from the request:
 *   POST auth/send_code/v2  {"phone"}          issues a random 6-digit code for that phone (printed
 *                                              on stdout, the stand-in's "SMS"); data {"success":true}
 *   POST auth/login/v2      {"phone","code"}   accepts only the code last issued for that phone (once),
 *                                              returns a new token and the user with that phone
 *   GET  auth/me/v2         Bearer token       the user of that token
 *   GET  user/profile       Bearer token       the same user as the profile
 *   POST common/submit      any JSON object    echoes the body it received
 * Answers use the app's envelope {code, msg, data}; code 0 is success, 400/401 are refusals. State
 * lives in memory only. Run alone: `main` takes the port (0 = a free one) and prints the base URL.
 */
package com.solnotro.carerecord.stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ApiStubServer(private val requestedPort: Int = 0) {

    private val gson = Gson()
    private val random = SecureRandom()
    private val nextUserId = AtomicLong(1000)

    /** phone -> code issued and not yet used */
    private val codes = ConcurrentHashMap<String, String>()

    /** phone -> user, created at the first login of that phone */
    private val users = ConcurrentHashMap<String, Map<String, Any>>()

    /** token -> phone */
    private val tokens = ConcurrentHashMap<String, String>()

    private var server: HttpServer? = null

    /** The bound port (after start). */
    val port: Int get() = server?.address?.port ?: error("not started")

    /** Base URL to give the app, e.g. http://127.0.0.1:8080/api/ */
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    /** The code currently issued for [phone] (what an SMS would tell the user), or null. */
    fun issuedCode(phone: String): String? = codes[phone]

    fun start(): ApiStubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        s.createContext("/api/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, envelope(500, "stand-in error: ${e.message}", null))
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/").trimEnd('/')
        val method = ex.requestMethod
        val expectedMethod = when (path) {
            "auth/send_code/v2", "auth/login/v2", "common/submit" -> "POST"
            "auth/me/v2", "user/profile" -> "GET"
            else -> null
        }
        if (expectedMethod == null) return send(ex, 404, envelope(404, "no such endpoint: $path", null))
        if (expectedMethod != method) return send(ex, 405, envelope(405, "method $method not allowed", null))

        val answer = when (path) {
            "auth/send_code/v2" -> sendCode(readObject(ex))
            "auth/login/v2" -> login(readObject(ex))
            "common/submit" -> envelope(0, "ok", readObject(ex))
            else -> currentUser(ex)
                ?.let { envelope(0, "ok", it) }
                ?: envelope(401, "未登录或登录已失效", null)
        }
        send(ex, 200, answer)
    }

    private fun sendCode(body: JsonObject?): Map<String, Any?> {
        val phone = body.str("phone")
        if (phone.isEmpty()) return envelope(400, "手机号不能为空", null)
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[phone] = code
        println("[ApiStubServer] code for $phone: $code")
        return envelope(0, "验证码已发送", mapOf("success" to true))
    }

    private fun login(body: JsonObject?): Map<String, Any?> {
        val phone = body.str("phone")
        val code = body.str("code")
        val issued = codes[phone]
        if (issued == null || issued != code) return envelope(400, "验证码错误", null)
        codes.remove(phone)
        val user = users.getOrPut(phone) {
            val id = nextUserId.incrementAndGet()
            mapOf(
                "id" to id.toString(),
                "user_id" to id,
                "phone" to phone,
                "nickname" to "用户" + phone.takeLast(4)
            )
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = phone
        return envelope(0, "登录成功", mapOf("access_token" to token, "token_type" to "bearer", "user" to user))
    }

    private fun currentUser(ex: HttpExchange): Map<String, Any>? {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!auth.startsWith("Bearer ", ignoreCase = true)) return null
        val phone = tokens[auth.substring(7).trim()] ?: return null
        return users[phone]
    }

    private fun readObject(ex: HttpExchange): JsonObject? {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return null
        val el = JsonParser.parseString(text)
        return if (el.isJsonObject) el.asJsonObject else null
    }

    private fun JsonObject?.str(key: String): String {
        val el = this?.get(key)
        return if (el == null || el.isJsonNull) "" else el.asString.trim()
    }

    private fun envelope(code: Int, msg: String, data: Any?): Map<String, Any?> =
        mapOf("code" to code, "msg" to msg, "data" to data)

    private fun send(ex: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Runs the stand-in alone: args[0] is the port (default 8080, 0 = a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("[ApiStubServer] serving ${server.baseUrl} (Ctrl+C stops)")
        }
    }
}
