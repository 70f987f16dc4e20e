/*
 * Turns an intercepted WebView request into a call to ApiProxyService.executeProxy, passing the
 * request's method and headers but no body. A successful result becomes a WebResourceResponse. A
 * failed result or any exception is logged and gives null.
 */
package com.example.nmh_app

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/**
 * WebView API 代理服務
 */
class WebViewApiProxyService {

    companion object {
        private const val TAG = "WebViewApiProxyService"
    }

    /**
     * 代理 API 請求
     * @param originalUrl 原始完整 URL
     * @param request WebResourceRequest
     * @return WebResourceResponse 或 null（如果代理失敗）
     */
    fun proxyApiRequest(originalUrl: String, request: WebResourceRequest): WebResourceResponse? {
        return try {
            // 1. 提取 HTTP Method 和 Headers
            val method = request.method
            // Null headers become an empty map so the proxy always receives a map.
            val headers = request.requestHeaders ?: emptyMap()

            // 2. 調用 ApiProxyService
            val result = ApiProxyService.executeProxy(originalUrl, method, headers, null)

            // The result's status code and other headers are not carried into the response built
            // below.
            if (result.success) {
                // 3. 構建 WebResourceResponse
                val contentType = result.headers["Content-Type"] ?: "application/json"

                WebResourceResponse(
                    contentType,
                    "UTF-8",
                    ByteArrayInputStream(result.body.toByteArray(Charsets.UTF_8))
                )
            } else {
                Log.w(TAG, "API 代理失敗 - URL: $originalUrl, 響應碼: ${result.statusCode}, 錯誤: ${result.error}")
                null
            }

        } catch (e: Exception) {
            Log.e(TAG, "API 代理異常 - URL: $originalUrl", e)
            null
        }
    }
}
