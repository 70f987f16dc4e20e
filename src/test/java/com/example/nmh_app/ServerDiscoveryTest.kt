package com.example.nmh_app

import java.io.File
import java.net.ServerSocket
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ServerDiscoveryTest {
    @Test
    fun startFindsServersSavesUpdateListAndDropsDeadApi() {
        val dead = AppTestSupport.deadUrl()
        val stub = AppTestSupport.startStub(extraUrls = listOf(dead))
        val screen = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(screen))

        assertFalse(screen.loading.isShown)
        val saved = JSONArray(File(AppTestSupport.filesDir, "update_url_list.json").readText())
        assertEquals(listOf(stub.baseUrl, dead), (0 until saved.length()).map { saved.getString(it) })
        assertEquals(listOf(stub.baseUrl, dead), UpdateUrlService.urlList)
        assertEquals(listOf(stub.baseUrl), ApiUrlService.getApiList())
        assertEquals(stub.baseUrl, ApiUrlService.remoteHost)
        stub.stop()
    }

    @Test
    fun noUsableApiShowsRetryAndTapRunsTheFlowAgain() {
        val port = ServerSocket(0).use { it.localPort }
        AppTestSupport.pointAppAt("http://127.0.0.1:$port")
        val screen = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(screen))
        assertEquals("載入失敗\n點擊重試", screen.status.text)

        val stub = StubServer(port, Paths.get("stubs/web"), "1.0.0", emptyList())
        AppTestSupport.pointAppAt(stub.baseUrl)
        screen.loading.performClick()
        assertTrue(AppTestSupport.waitUntil { !screen.loading.isShown })
        stub.stop()
    }

    @Test
    fun rulesFallbackOrderHeartbeatReorderAndClear() = runBlocking {
        val stub = AppTestSupport.startStub()
        val dead = AppTestSupport.deadUrl()
        val context = org.robolectric.RuntimeEnvironment.getApplication()

        // 依序嘗試：失效的 URL 之後由下一個取得清單
        AppTestSupport.pointAppAt(dead, stub.baseUrl)
        UpdateUrlService.initialize(context)
        assertTrue(UpdateUrlService.refreshUrlList(context))
        assertEquals(listOf(stub.baseUrl), UpdateUrlService.urlList)

        // 沒有 data 欄位或非 200 的回應都不算數，清單保持原樣
        AppTestSupport.pointAppAt("${stub.baseUrl}/api/echo?", "${stub.baseUrl}/none")
        UpdateUrlService.initialize(context)
        assertFalse(UpdateUrlService.refreshUrlList(context))
        assertFalse(ApiUrlService.refreshApiUrl())
        assertEquals(2, UpdateUrlService.urlList.size)

        // 心跳：健康的排前面，不健康的保留在後
        ApiUrlService.apiList.apply { clear(); addAll(listOf(dead, stub.baseUrl)) }
        ApiUrlService.refreshHealthStatus()
        assertEquals(listOf(stub.baseUrl, dead), ApiUrlService.getApiList())

        // 所有 API 都不健康時 refreshApiUrl 失敗，remoteHost 無法取得
        stub.stop()
        val onlyDead = StubServer(0, stub.web, "1.0.0", listOf(dead))
        AppTestSupport.pointAppAt(onlyDead.baseUrl)
        UpdateUrlService.initialize(context)
        onlyDead.server.createContext("/api/healthCheck/heartbeat") { it.sendResponseHeaders(503, -1); it.close() }
        assertFalse(ApiUrlService.refreshApiUrl())
        assertTrue(runCatching { ApiUrlService.remoteHost }.isFailure)
        onlyDead.stop()

        // 清除本地清單：刪除檔案並回到內建的初始 URL（不連線）
        UpdateUrlService.clearLocalUrlList(context)
        assertFalse(File(AppTestSupport.filesDir, "update_url_list.json").exists())
        assertEquals(listOf("http://203.0.113.10:8028"), UpdateUrlService.urlList)
    }
}
