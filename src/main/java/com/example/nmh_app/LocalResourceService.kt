/*
 * Serves files from a webroot directory to a WebView as WebResourceResponse objects.
 * loadLocalAsset turns a request path into a file name, resolves it under webrootDir, picks a MIME
 * type from its suffix, and falls back to create404Response when the file is absent, lies outside
 * the webroot after canonicalization, or cannot be opened. create301Redirect builds an HTML page
 * whose script and link send the WebView to another URL. The only state is the webrootDir given at
 * construction.
 */
package com.example.nmh_app

import android.util.Log
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * 本地資源服務
 * 
 * 處理本地資源的請求
 */
class LocalResourceService(private val webrootDir: File) {
    
    companion object {
        private const val TAG = "LocalResourceService"
    }

    /**
     * 處理本地資源請求
     * 
     * @param path 資源路徑
     * @return WebResourceResponse
     */
    fun loadLocalAsset(path: String): WebResourceResponse {
        // Any exception while resolving or opening the file, such as an IOException from
        // canonicalPath or FileInputStream, is logged and answered with the 404 page rather than
        // propagated.
        return try {
            // 清理路徑
            var cleanPath = path
            if (cleanPath.startsWith("/")) {
                cleanPath = cleanPath.substring(1)
            }

            // 如果路徑為空，默認為 index.html
            if (cleanPath.isEmpty()) {
                // Examples: "/" becomes "" and then "index.html"; "/docs/" becomes
                // "docs/index.html"; "/about" becomes "about.html".
                cleanPath = "index.html"
            }

            // 處理目錄請求（自動加 index.html）
            if (cleanPath.endsWith("/")) {
                cleanPath += "index.html"
            }

            // 智能添加 .html 擴展名
            if (!cleanPath.endsWith("/") && !hasFileExtension(cleanPath)) {
                // A name like "docs/v1.2/page" also gets ".html", because its last dot comes
                // before its last slash.
                cleanPath += ".html"
            }

            val assetFile = File(webrootDir, cleanPath)

            // 安全檢查
            if (!assetFile.exists() || !assetFile.isFile) {
                return create404Response()
            }

            // 安全檢查：確保文件在 webroot 目錄內
            if (!assetFile.canonicalPath.startsWith(webrootDir.canonicalPath + File.separator)) {
                Log.w(TAG, "不安全的路徑: ${assetFile.absolutePath}")
                return create404Response()
            }

            val inputStream: InputStream = FileInputStream(assetFile)
            val mimeType = getMimeType(cleanPath)
            
            WebResourceResponse(mimeType, "UTF-8", inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "載入本地資源失敗", e)
            create404Response()
        }
    }

    /**
     * 創建一個 301 重定向響應
     *
     * 這裡我們創建一個包含重定向腳本的 HTML 響應，用於在 WebView 中執行重定向
     *
     * @param location 重定向目標 URL
     * @return WebResourceResponse 包含重定向腳本的 HTML 響應
     */
    fun create301Redirect(location: String): WebResourceResponse {
        // 轉義目標 URL，避免破壞腳本字串或 HTML 屬性
        val jsLocation = location.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003C")
        val htmlLocation = location.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>Redirecting...</title>
                <script>
                    window.location.replace('$jsLocation');
                </script>
            </head>
            <body>
                <p>Redirecting to <a href="$htmlLocation">$htmlLocation</a>...</p>
            </body>
            </html>
        """.trimIndent()

        val bytes = html.toByteArray(Charsets.UTF_8)
        val inputStream: InputStream = ByteArrayInputStream(bytes)

        // The response carries no status code or Location header, so the redirect happens only
        // when the page's script runs or the link is followed.
        return WebResourceResponse("text/html", "UTF-8", inputStream)
    }

    /**
     * 創建 404 響應
     */
    fun create404Response(): WebResourceResponse {
        val html = "<html><body><h1>404 Not Found</h1></body></html>"
        
        val bytes = html.toByteArray(Charsets.UTF_8)
        val inputStream: InputStream = ByteArrayInputStream(bytes)
        
        // This constructor sets status 404 and its reason phrase, with no extra headers.
        return WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, inputStream)
    }

    /**
     * 檢查路徑是否有文件擴展名
     */
    private fun hasFileExtension(path: String): Boolean {
        val lastSlash = path.lastIndexOf('/')
        val lastDot = path.lastIndexOf('.')
        // The dot must follow the last slash and not be the first character: "a/b.css" has an
        // extension, while ".hidden" does not and gets ".html".
        return lastDot > lastSlash && lastDot > 0
    }

    /**
     * 獲取 MIME 類型
     */
    private fun getMimeType(path: String): String {
        // Suffixes are tested in order and case-sensitively; ".woff2" does not end with ".woff",
        // and anything unlisted, including "PAGE.HTML", is served as text/plain.
        return when {
            path.endsWith(".html") || path.endsWith(".htm") -> "text/html"
            path.endsWith(".css") -> "text/css"
            path.endsWith(".js") -> "application/javascript"
            path.endsWith(".json") -> "application/json"
            path.endsWith(".png") -> "image/png"
            path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
            path.endsWith(".gif") -> "image/gif"
            path.endsWith(".svg") -> "image/svg+xml"
            path.endsWith(".ico") -> "image/x-icon"
            path.endsWith(".woff") -> "font/woff"
            path.endsWith(".woff2") -> "font/woff2"
            path.endsWith(".ttf") -> "font/ttf"
            path.endsWith(".eot") -> "application/vnd.ms-fontobject"
            else -> "text/plain"
        }
    }
}
