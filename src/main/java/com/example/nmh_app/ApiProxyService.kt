/*
 * Forwards an HTTP request to the host given by ApiUrlService.remoteHost and returns the outcome
 * as a ProxyResult instead of throwing. executeProxy swaps the scheme and host, copies the
 * caller's headers, forces Host, sends a body only for POST, PUT and PATCH, then gathers the
 * status, body and first header values. Any exception becomes a failed result with status 0.
 * parseHeadersJson turns a flat JSON object into the header map executeProxy accepts.
 */
package com.example.nmh_app

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 共用 API 代理服務
 * 透過 Android 原生 HttpURLConnection 將請求轉發至遠端伺服器
 */
object ApiProxyService {

    private const val TAG = "ApiProxyService"

    /**
     * success mirrors a 2xx status. error is set only when an exception stopped the request, and
     * then statusCode is 0 and body is empty.
     */
    data class ProxyResult(
        val success: Boolean,
        val statusCode: Int,
        val headers: Map<String, String>,
        val body: String,
        val error: String? = null
    )

    /**
     * 執行 API 代理攔截
     * 1. 將 URL 的協議與主機替換為遠端伺服器
     * 2. 發送請求（POST/PUT/PATCH 時附帶請求體）
     * 3. 處理錯誤情況
     */
    fun executeProxy(
        originalUrl: String,
        method: String,
        headers: Map<String, String>? = null,
        body: String? = null
    ): ProxyResult {
        var connection: HttpURLConnection? = null

        try {
            // API 清單為空時拋出例外，也以失敗結果回傳
            val remoteHost = ApiUrlService.remoteHost

            // 替換 URL 中的協議+主機名
            val targetUrl = originalUrl.replace(Regex("^https?://[^/]+"), remoteHost)

            Log.d(TAG, "代理請求: $originalUrl -> $targetUrl")

            val url = URL(targetUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // 設定自訂請求頭
            headers?.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }

            // 設定 Host 頭
            val hostName = remoteHost.replaceFirst(Regex("^https?://"), "").replace(Regex("/.*$"), "")
            connection.setRequestProperty("Host", hostName)

            // 發送請求體（POST 等）
            if (!body.isNullOrEmpty() && method in listOf("POST", "PUT", "PATCH")) {
                // The method match is case-sensitive, so "post" sends no body, and neither does a
                // GET with a body.
                connection.doOutput = true
                connection.outputStream.use { out ->
                    out.write(body.toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            }

            // Both timeouts are 10 seconds. A timeout or connect failure here lands in the catch
            // below.
            val statusCode = connection.responseCode
            val responseBody = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                val errorStream = connection.errorStream
                // errorStream can be null, and then the body is empty.
                val errorBody = errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // 嘗試解密伺服器返回的加密錯誤訊息
                try {
                    // This only logs. Parse or decrypt failures are ignored, and the raw errorBody
                    // is returned either way.
                    val errorJson = JSONObject(errorBody)
                    if (errorJson.has("data")) {
                        val encryptedData = errorJson.getString("data")
                        Log.w(TAG, "解密後的錯誤訊息: ${MHDecoder.decrypt(encryptedData)}")
                    }
                } catch (_: Exception) { }
                errorBody
            }

            // 擷取回應頭
            val responseHeaders = mutableMapOf<String, String>()
            // Keeps the first value of each header and skips the null key, which holds the status
            // line.
            connection.headerFields.forEach { (key, values) ->
                if (key != null && values.isNotEmpty()) {
                    responseHeaders[key] = values[0]
                }
            }

            return ProxyResult(
                success = statusCode in 200..299,
                statusCode = statusCode,
                headers = responseHeaders,
                body = responseBody
            )
        } catch (e: Exception) {
            Log.e(TAG, "API 代理異常", e)
            return ProxyResult(
                success = false,
                statusCode = 0,
                headers = emptyMap(),
                body = "",
                error = e.message ?: "未知錯誤"
            )
        } finally {
            // Runs on success and failure. connection is still null if the failure came before
            // openConnection.
            connection?.disconnect()
        }
    }

    /**
     * 解析 headers JSON 字串為 Map
     */
    fun parseHeadersJson(headersJson: String): Map<String, String> {
        // Any parse failure returns an empty map and discards entries already read.
        return try {
            val result = mutableMapOf<String, String>()
            val json = JSONObject(headersJson)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result[key] = json.getString(key)
            }
            result
        } catch (e: Exception) {
            Log.w(TAG, "解析請求頭失敗", e)
            emptyMap()
        }
    }
}
