/*
 * Exposes a JavaScript-callable proxy to a WebView. proxyRequest takes a request from page script
 * and sends any path under /api/ through ApiProxyService on the IO dispatcher. Every other path is
 * served from LocalResourceService. The answer goes back by calling window.__apiProxyCallback__ on
 * the main thread with a JSON object holding success, status and headers, plus body or error; the
 * JSON is UTF-8 encoded and then Base64 encoded. Failures in either handler are rethrown to
 * proxyRequest, which turns them into a status-500 reply for the same requestId. Two further
 * methods only copy script errors and unhandled promise rejections into the Android log.
 */
package com.example.nmh_app

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * API 代理橋接類
 * 提供 @JavascriptInterface 方法，允許 JavaScript 通過原生代理發送 API 請求
 */
class ApiProxyBridge(
    private val webView: WebView,
    private val scope: CoroutineScope,
    private val localResourceService: LocalResourceService
) {
    companion object {
        private const val TAG = "ApiProxyBridge"
    }

    /**
     * JavaScript 代理請求方法
     * @param requestId 請求ID，用於回調
     * @param url 完整的 URL（包含 hostname）
     * @param method HTTP 方法 (GET, POST, PUT, DELETE 等)
     * @param headersJson 請求標頭（JSON 格式字符串）
     * @param body 請求體（字符串，可為 null）
     */
    @JavascriptInterface
    fun proxyRequest(requestId: String, url: String, method: String, headersJson: String, body: String?) {
        // The bridge call returns at once and the work runs in the supplied scope, so replies
        // arrive later, can come in any order, and are matched only by requestId.
        scope.launch {
            // 只為本地站點 (www.mydata.com) 的頁面代理，外部網頁不得使用
            if (android.net.Uri.parse(webView.url ?: "").host?.lowercase() != "www.mydata.com") return@launch
            // A page on any other host gets no callback at all, because the host check returns
            // before this try. From here on, a malformed url makes URL() throw and lands in the
            // catch below.
            try {
                // 從 URL 中解析路徑，確定是 API 請求還是本地資源
                val urlObj = URL(url)
                val path = urlObj.path
                
                // 判斷是 API 請求還是本地資源
                val isApiRequest = path.startsWith("/api/")
                
                if (isApiRequest) {
                    // API 請求：執行網絡請求
                    handleApiRequest(requestId, url, method, headersJson, body)
                } else {
                    // 本地資源請求：從 Asset 中加載
                    handleLocalResourceRequest(requestId, path)
                }
            } catch (e: Exception) {
                // Reached by URL parse errors and by exceptions rethrown from either handler, so
                // this one catch builds the error reply for both branches.
                Log.e(TAG, "請求處理失敗", e)
                // 回調錯誤給 JavaScript
                withContext(Dispatchers.Main) {
                    // Error replies always carry status 500 whatever the cause, and error falls
                    // back to a fixed text when the exception has no message.
                    val errorResponse = JSONObject().apply {
                        put("success", false)
                        put("status", 500)
                        put("error", e.message ?: "未知錯誤")
                    }
                    // NO_WRAP keeps the Base64 on one line using only letters, digits, +, / and =,
                    // so it can sit between single quotes in the script without escaping.
                    val responseBase64 = Base64.encodeToString(
                        errorResponse.toString().toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    )
                    // JSONObject.quote turns requestId into an escaped double-quoted string
                    // literal, so quotes inside the id cannot break the generated script.
                    webView.evaluateJavascript(
                        "window.__apiProxyCallback__(${JSONObject.quote(requestId)}, '$responseBase64');",
                        null
                    )
                    Log.e(TAG, "回調 JavaScript (錯誤): requestId=$requestId, error=${e.message}")
                }
            }
        }
    }

    /**
     * 處理 API 請求
     */
    private suspend fun handleApiRequest(
        requestId: String,
        url: String,
        method: String,
        headersJson: String,
        body: String?
    ) {
        try {
            // 記錄請求資訊
            Log.d(TAG, ">>> 發送 API 代理請求: method=$method, url=$url, requestId=$requestId")
            
            // 解析標頭
            val headers = ApiProxyService.parseHeadersJson(headersJson)
            
            // 執行網絡請求（在 IO 線程）
            val result = withContext(Dispatchers.IO) {
                // The blocking network call runs on the IO dispatcher; its result supplies
                // success, statusCode, headers, body and error for the reply.
                ApiProxyService.executeProxy(url, method, headers, body)
            }
            
            // 記錄響應資訊（如果含有 data，解密後記錄）
            try {
                // This block only affects logging: if the body is JSON with a data field, that
                // field is passed through MHDecoder.decrypt for the debug log. Any failure falls
                // back to logging the raw body and never changes the reply.
                val responseJson = JSONObject(result.body)
                if (responseJson.has("data")) {
                    val data = responseJson.getString("data")
                    val decryptedData = MHDecoder.decrypt(data)
                    Log.d(TAG, "<<< 收到 API 響應並解密 data: requestId=$requestId, decryptedData=$decryptedData")
                }
            } catch (e: Exception) {
                // 如果解析失敗，直接記錄 body
                Log.d(TAG, "<<< 收到 API 響應: requestId=$requestId, body=${result.body}")
            }
            
            // 將結果轉換為 JSON
            val responseJson = JSONObject().apply {
                // The reply mirrors the proxy result; error is added only when non-null, so
                // replies without an error omit the key.
                put("success", result.success)
                put("status", result.statusCode)
                put("headers", JSONObject(result.headers))
                put("body", result.body)
                if (result.error != null) {
                    put("error", result.error)
                }
            }
            
            // 回調給 JavaScript（使用 Base64 編碼）
            withContext(Dispatchers.Main) {
                val responseBase64 = Base64.encodeToString(
                    responseJson.toString().toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
                webView.evaluateJavascript(
                    "window.__apiProxyCallback__(${JSONObject.quote(requestId)}, '$responseBase64');",
                    null
                )
                Log.d(TAG, "回調 JavaScript: requestId=$requestId, success=${result.success}, status=${result.statusCode}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "API 代理失敗", e)
            // Rethrowing hands the failure to proxyRequest's catch, so an exception from
            // executeProxy is logged here and again there, then reported to script as status 500
            // with its message.
            throw e
        }
    }

    /**
     * 處理本地資源請求
     * 從 Asset 中加載文件
     */
    private suspend fun handleLocalResourceRequest(requestId: String, path: String) {
        try {
            val response = withContext(Dispatchers.IO) {
                val asset = localResourceService.loadLocalAsset(path)
                // Any status other than 404 is reported as success with status 200. A null stream
                // yields an empty body, and a null MIME type becomes text/plain.
                if (asset.statusCode != 404) {
                    // 讀取文件內容
                    val content = asset.data?.bufferedReader()?.use { it.readText() } ?: ""
                    val mimeType = asset.mimeType ?: "text/plain"
                    
                    mapOf(
                        "success" to true,
                        "status" to 200,
                        "headers" to mapOf("Content-Type" to mimeType),
                        "body" to content
                    )
                } else {
                    // 資源未找到
                    mapOf(
                        "success" to false,
                        "status" to 404,
                        "headers" to mapOf("Content-Type" to "text/html"),
                        "body" to "<html><body><h1>404 Not Found</h1></body></html>"
                    )
                }
            }
            
            // 將結果轉換為 JSON
            val responseJson = JSONObject().apply {
                // The casts match the two maps built above, which both use these four keys with
                // these value types.
                put("success", response["success"] as Boolean)
                put("status", response["status"] as Int)
                put("headers", JSONObject(response["headers"] as Map<*, *>))
                put("body", response["body"] as String)
            }
            
            // 回調給 JavaScript（使用 Base64 編碼）
            withContext(Dispatchers.Main) {
                val responseBase64 = Base64.encodeToString(
                    responseJson.toString().toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
                webView.evaluateJavascript(
                    "window.__apiProxyCallback__(${JSONObject.quote(requestId)}, '$responseBase64');",
                    null
                )
                Log.d(TAG, "回調 JavaScript (本地資源): requestId=$requestId, path=$path")
            }
        } catch (e: Exception) {
            Log.e(TAG, "載入本地資源失敗", e)
            // As in handleApiRequest, the rethrow lets proxyRequest send the status-500 reply.
            throw e
        }
    }

    /**
     * JavaScript 錯誤日誌回調
     * 從 JavaScript 端捕獲錯誤並輸出到 Android log
     */
    @JavascriptInterface
    fun logError(
        message: String,
        source: String?,
        lineno: String?,
        colno: String?,
        error: String?
    ) {
        // Arguments arrive as strings from script; null optional fields are skipped, so only the
        // details supplied are logged between the banner lines.
        Log.e(TAG, "=== JavaScript 錯誤 ===")
        Log.e(TAG, "訊息: $message")
        if (source != null) Log.e(TAG, "來源: $source")
        if (lineno != null) Log.e(TAG, "行號: $lineno")
        if (colno != null) Log.e(TAG, "列號: $colno")
        if (error != null) Log.e(TAG, "堆疊: $error")
        Log.e(TAG, "====================")
    }

    /**
     * JavaScript Promise rejection 日誌回調
     */
    @JavascriptInterface
    fun logUnhandledRejection(reason: String, promise: String?) {
        // A null promise description is left out, so only the reason is always logged.
        Log.e(TAG, "=== JavaScript Unhandled Promise Rejection ===")
        Log.e(TAG, "原因: $reason")
        if (promise != null) Log.e(TAG, "Promise: $promise")
        Log.e(TAG, "==========================================")
    }
}
