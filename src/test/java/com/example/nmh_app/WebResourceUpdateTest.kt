package com.example.nmh_app

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebResourceUpdateTest {
    private val webroot get() = AppTestSupport.webroot

    @Test
    fun firstStartInstallsResourcesAndSameVersionDownloadsNothing() {
        val stub = AppTestSupport.startStub()
        val first = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(first))
        assertFalse(first.loading.isShown)
        assertEquals(100, first.progress.progress)
        assertEquals("http://www.mydata.com/index.html", shadowOf(first.webView).lastLoadedUrl)
        assertEquals(stub.webVersion(), JSONObject(File(webroot, "version.json").readText()).getString("version"))
        assertTrue(File(webroot, "v2/mine.html").isFile)

        // 同版本：不再下載與解壓縮，webroot 保持原樣
        File(webroot, "marker").writeText("x")
        val second = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(second))
        assertFalse(second.loading.isShown)
        assertTrue(File(webroot, "marker").exists())
        stub.stop()
    }

    @Test
    fun failedUpdateKeepsOldFilesAndNoFilesEndsInRetry() {
        val stub = AppTestSupport.startStub()
        assertTrue(AppTestSupport.waitForFlow(AppTestSupport.startApp()))
        val oldIndex = File(webroot, "index.html").readText()

        // 新版本，但下載回來的不是 ZIP：顯示堆疊，5 秒後以舊檔載入
        Files.writeString(stub.web.resolve("index.html"), "<p>new</p>")
        AppTestSupport.serve(stub, "/download/web.zip", 200, "text/html", "<html>維護中</html>".toByteArray())
        val screen = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitUntil { screen.status.text.startsWith("更新失敗，將使用本地資源\n\n") })
        assertTrue(screen.loading.isShown)
        assertTrue(AppTestSupport.waitForFlow(screen))
        assertFalse(screen.loading.isShown)
        assertEquals(oldIndex, File(webroot, "index.html").readText())

        // 不安全的條目：解壓縮失敗，webroot 保留舊檔並載入；沒有 webroot 時載入失敗並可點擊重試
        stub.server.removeContext("/download/web.zip")
        AppTestSupport.serve(stub, "/download/web.zip", 200, "application/zip", AppTestSupport.zip("a.html", "../evil.txt"))
        val unsafe = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(unsafe))
        assertFalse(unsafe.loading.isShown)
        assertEquals(oldIndex, File(webroot, "index.html").readText())
        webroot.deleteRecursively()
        val noFiles = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(noFiles))
        assertEquals("載入失敗\n點擊重試", noFiles.status.text)
        assertFalse(webroot.exists())
        assertFalse(File(AppTestSupport.filesDir, "evil.txt").exists())
        stub.stop()
    }

    @Test
    fun rulesVersionCompareRedirectAndZipChecks() = runBlocking {
        val stub = AppTestSupport.startStub()
        val context = RuntimeEnvironment.getApplication()
        val dir = File(AppTestSupport.filesDir, "site")
        UpdateUrlService.initialize(context)
        assertEquals(stub.webVersion(), WebViewResourceUpdateService.checkVersionAndUpdate(context, dir)!!.version)

        // 跟隨重定向，下載後記下版本
        AppTestSupport.serve(stub, "/moved", 302, "text/html", ByteArray(0), "${stub.baseUrl}/download/web.zip")
        WebViewResourceUpdateService.downloadAndInstall(context, VersionInfo(stub.webVersion(), "${stub.baseUrl}/moved"), dir)
        assertTrue(File(dir, "index.html").isFile)
        assertNull(WebViewResourceUpdateService.checkVersionAndUpdate(context, dir))

        // octet-stream 可接受但檔頭不是 ZIP；HTTP 錯誤；沒有檔案的 ZIP：都失敗，已安裝的檔案保留
        AppTestSupport.serve(stub, "/plain", 200, "application/octet-stream", "hello world".toByteArray())
        AppTestSupport.serve(stub, "/missing", 404, "text/plain", "x".toByteArray())
        AppTestSupport.serve(stub, "/empty", 200, "application/zip", AppTestSupport.zip("folder/"))
        for (path in listOf("/plain", "/missing", "/empty")) {
            val result = runCatching { WebViewResourceUpdateService.downloadAndInstall(context, VersionInfo("x", stub.baseUrl + path), dir) }
            assertEquals("系統更新失敗，請稍後再試", result.exceptionOrNull()?.message)
            assertTrue(File(dir, "index.html").isFile)
        }
        stub.stop()
    }
}
