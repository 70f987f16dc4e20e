package com.example.nmh_app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** 測試共用：替身伺服器、App 的 URL 設定、等待啟動流程 */
object AppTestSupport {
    val filesDir: File get() = RuntimeEnvironment.getApplication().filesDir
    val webroot: File get() = File(filesDir, "webroot")

    /** 以 stubs/web 的複本啟動替身伺服器，並把 App 的更新 URL 清單指向它 */
    fun startStub(apkVersion: String = "1.0.0", extraUrls: List<String> = emptyList()): StubServer {
        val web = Files.createTempDirectory("web")
        Files.walk(Paths.get("stubs/web")).forEach { source ->
            val target = web.resolve(Paths.get("stubs/web").relativize(source).toString())
            if (Files.isDirectory(source)) Files.createDirectories(target) else Files.copy(source, target)
        }
        return StubServer(0, web, apkVersion, extraUrls).also { pointAppAt(it.baseUrl) }
    }

    /** App 自己的設定：files 資料夾中的 update_url_list.json */
    fun pointAppAt(vararg urls: String) {
        File(filesDir, "update_url_list.json").writeText(urls.joinToString(",", "[", "]") { "\"$it\"" })
    }

    /** 推進主執行緒（含其模擬時鐘）直到條件成立；IO 在真正的執行緒上執行 */
    fun waitUntil(seconds: Int = 30, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** 如使用者般啟動 MainActivity */
    fun startApp(): Screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /** 等到啟動流程結束：載入畫面隱藏，或顯示載入失敗 */
    fun waitForFlow(screen: Screen, seconds: Int = 30): Boolean =
        waitUntil(seconds) { !screen.loading.isShown || screen.status.text.startsWith("載入失敗") }

    /** 本機一個沒有伺服器的位址 */
    fun deadUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    /** 在替身伺服器上以更精確的路徑蓋過某個回應 */
    fun serve(stub: StubServer, path: String, status: Int, type: String, body: ByteArray, location: String? = null) {
        stub.server.createContext(path) { exchange ->
            exchange.responseHeaders.set("Content-Type", type)
            location?.let { exchange.responseHeaders.set("Location", it) }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun zip(vararg entries: String): ByteArray = java.io.ByteArrayOutputStream().also { bytes ->
        java.util.zip.ZipOutputStream(bytes).use { zip ->
            entries.forEach { zip.putNextEntry(java.util.zip.ZipEntry(it)); zip.write(it.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }
}

/** MainActivity 畫面上的元件（依 onCreate 組裝的順序） */
class Screen(val activity: MainActivity) {
    private val main = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val loading: View get() = main.getChildAt(1)
    val status: TextView get() = AppTestSupport.allViews(loading).filterIsInstance<TextView>().single()
    val progress: ProgressBar get() = AppTestSupport.allViews(loading).filterIsInstance<ProgressBar>().single()
    val webView: WebView get() = AppTestSupport.allViews(main).filterIsInstance<WebView>().single()
    val homeButton: View get() = main.getChildAt(2)
}
