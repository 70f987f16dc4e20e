package com.example.nmh_app

import android.util.Base64
import android.util.Log
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LocalSiteAndApiProxyTest {
    private lateinit var screen: Screen

    /** 對替身伺服器完成啟動流程：webroot 已有網站，remoteHost 為替身伺服器 */
    private fun startLoaded(): stubs.StubServer {
        val stub = AppTestSupport.startStub()
        screen = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(screen))
        return stub
    }

    private fun load(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        shadowOf(screen.webView).webViewClient.shouldInterceptRequest(screen.webView, AppTestSupport.request(url, method, headers))

    private fun text(url: String) = load(url)!!.data.bufferedReader().readText()

    private fun bridge() = shadowOf(screen.webView).getJavascriptInterface("AndroidApiProxy") as ApiProxyBridge

    /** 呼叫橋接，等待 window.__apiProxyCallback__ 並解出其 Base64 JSON */
    private fun viaBridge(id: String, url: String, method: String = "GET", headers: String = "{}", body: String? = null): JSONObject {
        bridge().proxyRequest(id, url, method, headers, body)
        assertTrue(AppTestSupport.waitUntil { shadowOf(screen.webView).lastEvaluatedJavascript?.contains("\"$id\"") == true })
        val script = shadowOf(screen.webView).lastEvaluatedJavascript
        assertTrue(script.startsWith("window.__apiProxyCallback__(\"$id\", '"))
        return JSONObject(String(Base64.decode(script.substringAfter("'").substringBefore("'"), Base64.DEFAULT)))
    }

    @Test
    fun localSiteIsServedFromWebroot() {
        startLoaded()
        val webroot = AppTestSupport.webroot
        File(webroot, "v2/index.html").writeText("v2 home")
        assertEquals(File(webroot, "index.html").readText(), text("http://www.mydata.com/"))
        assertEquals("v2 home", text("http://www.mydata.com/v2/"))
        assertEquals(File(webroot, "v2/mine.html").readText(), text("http://www.mydata.com/v2/mine"))
        mapOf("/" to "text/html", "/app.js" to "application/javascript", "/style.css" to "text/css",
            "/version.json" to "application/json", "/v2/mine" to "text/html").forEach { (path, type) ->
            assertEquals(path, type, load("http://www.mydata.com$path")?.mimeType)
        }
        // 不存在或在 webroot 之外的檔案：404 頁
        for (path in listOf("/nope", "/v2/nope.css", "/../update_url_list.json")) {
            assertTrue(path, text("http://www.mydata.com$path").contains("404 Not Found"))
        }
        for (path in listOf("/mine", "/mine/")) {
            val page = text("http://www.mydata.com$path")
            assertTrue(page.contains("window.location.replace('http://www.mydata.com/v2/mine');"))
        }
        assertNull(load("https://cdn.example.com/app.js"))
    }

    @Test
    fun apiRequestsGoToRemoteHostThroughInterceptionAndBridge() {
        startLoaded()
        val intercepted = load("http://www.mydata.com/api/user/info?id=7", "GET", mapOf("X-Token" to "t1"))!!
        assertEquals("application/json", intercepted.mimeType)
        val echo = JSONObject(intercepted.data.bufferedReader().readText())
        assertEquals(listOf("GET", "/api/user/info", "id=7", "t1"),
            listOf(echo["method"], echo["path"], echo["query"], echo.getJSONObject("headers")["X-token"]))

        val result = viaBridge("r1", "http://www.mydata.com/api/save?x=1", "POST", "{\"X-Token\":\"t2\"}", "{\"名\":1}")
        assertEquals(listOf(true, 200), listOf(result["success"], result["status"]))
        val posted = JSONObject(result.getString("body"))
        assertEquals(listOf("POST", "/api/save", "x=1", "t2", "{\"名\":1}"), listOf(posted["method"], posted["path"],
            posted["query"], posted.getJSONObject("headers")["X-token"], posted["body"]))

        val page = viaBridge("r2", "http://www.mydata.com/v2/mine")
        assertEquals(File(AppTestSupport.webroot, "v2/mine.html").readText(), page.getString("body"))
        assertEquals("text/html", page.getJSONObject("headers")["Content-Type"])
        val missing = viaBridge("r3", "http://www.mydata.com/v2/nope")
        assertEquals(listOf(false, 404), listOf(missing["success"], missing["status"]))
    }

    @Test
    fun rulesHeadersBodyStatusAndFailures() {
        val stub = startLoaded()
        assertEquals(mapOf("A" to "1", "B" to "2"), ApiProxyService.parseHeadersJson("{\"A\":\"1\",\"B\":2}"))
        assertEquals(emptyMap<String, String>(), ApiProxyService.parseHeadersJson("not json"))

        // 只有 POST/PUT/PATCH 帶內容；非 2xx 不算成功但保留內容
        val delete = ApiProxyService.executeProxy("http://www.mydata.com/api/q", "DELETE", null, "ignored")
        assertEquals("", JSONObject(delete.body)["body"])
        val put = ApiProxyService.executeProxy("http://www.mydata.com/api/q", "PUT", null, "kept")
        assertEquals("kept", JSONObject(put.body)["body"])
        val missing = ApiProxyService.executeProxy("http://www.mydata.com/other", "GET")
        assertEquals(listOf(false, 404, "not found"), listOf(missing.success, missing.statusCode, missing.body))
        assertNull(load("http://www.mydata.com/api-docs"))

        // 伺服器不回應或沒有 API：狀態 0；網址錯誤：500
        stub.stop()
        val dead = AppTestSupport.deadUrl()
        ApiUrlService.apiList.apply { clear(); add(dead) }
        assertNull(load("http://www.mydata.com/api/q"))
        val noServer = viaBridge("r3", "http://www.mydata.com/api/q")
        assertEquals(listOf(false, 0), listOf(noServer["success"], noServer["status"]))
        assertTrue(noServer.getString("error").isNotEmpty())
        assertEquals(listOf(false, 500), viaBridge("r4", "not a url").let { listOf(it["success"], it["status"]) })
        ApiUrlService.apiList.clear()
        val noApi = ApiProxyService.executeProxy("http://www.mydata.com/api/q", "GET")
        assertEquals(listOf(false, 0), listOf(noApi.success, noApi.statusCode))
        assertTrue(noApi.error!!.startsWith("API 清單為空"))
        assertNull(load("http://www.mydata.com/api/q"))

        bridge().logError("boom", "app.js", "3", "7", "Error: boom")
        bridge().logUnhandledRejection("nope", null)
        val logged = ShadowLog.getLogsForTag("ApiProxyBridge").filter { it.type == Log.ERROR }.map { it.msg }
        assertTrue(logged.containsAll(listOf("訊息: boom", "來源: app.js", "行號: 3", "列號: 7", "堆疊: Error: boom", "原因: nope")))
    }
}
