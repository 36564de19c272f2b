/*
 * Sends form-encoded POST requests to the backend and hands back the parsed JSON reply. postJson
 * runs each request on a new thread and delivers the result through a Handler on the context's
 * main looper, so callbacks may update views. post wraps postJson and passes on only the reply's
 * message text. Every outcome, including network errors and unreadable bodies, reaches the
 * callback exactly once with a JSONObject.
 */
package com.syralio.live

import android.content.Context
import android.os.Handler
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object SyralioApi {
    // The Java system property syralio.server (e.g. http://127.0.0.1:8080) replaces the scheme and host of every backend address
    fun url(address: String): String = System.getProperty("syralio.server")?.let { address.replaceFirst(Regex("^\\w+://[^/]+"), it.trimEnd('/')) } ?: address

    fun post(context: Context, endpoint: String, fields: Map<String, String>, done: (Boolean, String) -> Unit) =
        postJson(context, endpoint, fields) { ok, json -> done(ok, json.optString("message")) }

    /**
     * ok is true only for a 2xx status. For other statuses the error body is still parsed, so the
     * server's own message reaches the caller.
     */
    fun postJson(context: Context, endpoint: String, fields: Map<String, String>, done: (Boolean, JSONObject) -> Unit) {
        val main = Handler(context.mainLooper)
        Thread {
            val (ok, json) = try {
                val connection = URL(url("https://live-backend.example/api/$endpoint")).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 6000; connection.readTimeout = 10000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val payload = fields.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val success = connection.responseCode in 200..299
                // The error stream can be null, which leaves an empty body. That fails JSON
                // parsing below and yields the invalid-reply message.
                val body = (if (success) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                success to runCatching { JSONObject(body) }.getOrElse { JSONObject().put("message", "Resposta inválida do servidor") }
            } catch (error: Exception) {
                // Any exception, including timeouts after 6 s to connect or 10 s to read, yields
                // ok false with a fixed connection message.
                false to JSONObject().put("message", "Não foi possível conectar ao servidor Syralio. Verifique sua conexão.")
            }
            // Posted to the main looper in every case, so callers never run on this worker thread.
            main.post { done(ok, json) }
        }.start()
    }

    /**
     * Form encoding in UTF-8, where spaces become "+" and other reserved characters become percent
     * escapes.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
