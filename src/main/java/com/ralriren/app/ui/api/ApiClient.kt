/*
 * Wraps HttpURLConnection for the community API. Each public method builds a path, with form- or
 * query-encoded parameters where given, and funnels into request. request runs on Dispatchers.IO,
 * adds the bearer token when set, and returns the body as text, which the caller parses as a
 * JSONObject or JSONArray. baseUrl and token are shared mutable state read on every call, so
 * changing them affects all later requests.
 */
package com.ralriren.app.ui.api

import com.ralriren.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 社区 HTTP 接口的唯一出口：带上登录 token，非 2xx 的回答抛 [ApiException]（带服务端的 message），
 * 网络错误原样抛出。所有方法都切到 IO 线程，可在主线程直接调用。
 */
object ApiClient {
    /** 服务端地址，无结尾斜杠；默认取构建配置，测试可改指本机的服务。 */
    var baseUrl: String = BuildConfig.API_BASE_URL

    /**
     * Sent as a bearer Authorization header; when null or blank, no header is sent.
     */
    var token: String? = null

    suspend fun getObject(path: String, query: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(request("GET", withQuery(path, query)))

    suspend fun getArray(path: String): JSONArray = JSONArray(request("GET", path))

    suspend fun postObject(path: String, params: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(request("POST", path, encode(params).toByteArray(), "application/x-www-form-urlencoded; charset=utf-8"))

    /**
     * Unlike the other calls, this returns failures inside the Result instead of throwing them.
     */
    suspend fun upload(bytes: ByteArray, filename: String, mimeType: String): Result<JSONObject> = runCatching {
        JSONObject(request("POST", withQuery("/upload", mapOf("filename" to filename)), bytes, mimeType))
    }

    /** 上传 JPEG，返回图片地址；失败返回空串。 */
    suspend fun uploadImage(bytes: ByteArray): String =
        upload(bytes, "image.jpg", "image/jpeg").getOrNull()?.optString("url", "") ?: ""

    /**
     * Keys and values are both form-encoded. Example: mapOf("q" to "a b") becomes q=a+b.
     */
    private fun encode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }

    /**
     * Uses & when the path already has a query. Example: "/upload" with filename=image.jpg becomes
     * /upload?filename=image.jpg.
     */
    private fun withQuery(path: String, query: Map<String, String>): String =
        if (query.isEmpty()) path else path + (if ('?' in path) "&" else "?") + encode(query)

    private suspend fun request(method: String, path: String, body: ByteArray? = null, contentType: String? = null): String =
        withContext(Dispatchers.IO) {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                token?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", contentType)
                    conn.outputStream.use { it.write(body) }
                }
                val status = conn.responseCode
                // Error bodies come from errorStream, which can be null; a null stream falls back
                // to an empty string.
                val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                if (status !in 200..299) {
                    // A body that is not JSON, or has a blank message, falls back to a text
                    // carrying the status, such as 请求失败（404）.
                    val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                    throw ApiException(status, message?.ifBlank { null } ?: "请求失败（$status）")
                }
                text
            } finally {
                // Disconnect runs whether the request returns or throws.
                conn.disconnect()
            }
        }
}
