/*
 * Posts JSON to the licence server: base URL (R.string.license_api_base_url) plus the method name.
 * The request runs on a background thread and the callback runs on the main thread with either
 * the reply's JSON or the error. A non-2xx reply is an error carrying the body's error/message.
 */
package com.example.dendysegaemu

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object LicenseApi {
    fun interface Callback {
        fun done(response: JSONObject?, error: Exception?)
    }

    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun call(method: String, data: JSONObject, callback: Callback) {
        val base = YooKassaLicenseFlow.baseUrl
        if (!YooKassaLicenseFlow.configured()) {
            main.post { callback.done(null, IOException("Сервер лицензий не настроен")) }
            return
        }
        thread(name = "license-api") {
            val result = try {
                Result.success(post(base.trimEnd('/') + "/" + method, data))
            } catch (error: Exception) {
                Result.failure(error)
            }
            main.post { callback.done(result.getOrNull(), result.exceptionOrNull() as Exception?) }
        }
    }

    /** A reply's "error" text, else its "message"; empty when it has neither. */
    fun errorText(json: JSONObject?): String =
        json?.optString("error")?.ifEmpty { json.optString("message") }.orEmpty()

    private fun post(url: String, data: JSONObject): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(data.toString().toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // For example, 403 {"error":"Ключ не найден"} becomes an error with that text.
                val message = errorText(runCatching { JSONObject(body) }.getOrNull())
                throw IOException(message.ifEmpty { "Ошибка сервера: HTTP $code" })
            }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }
}
