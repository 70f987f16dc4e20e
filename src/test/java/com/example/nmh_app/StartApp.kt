package com.example.nmh_app

import android.app.AlertDialog
import android.content.DialogInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer

/**
 * 啟動指令（主機的部分，不是測試）：在主機 Robolectric 之下如使用者般啟動 MainActivity，連向替身伺服器，
 * 印出啟動流程後畫面上的內容。不做斷言，不在測試中執行；以名稱啟動：
 * mvn -B test -Dtest=StartApp [-Dstub.url=http://127.0.0.1:8090] [-Dapk.version=2.0.0]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val givenUrl = System.getProperty("stub.url")
        val stub = if (givenUrl == null) {
            StubServer(0, Paths.get("stubs/web"), System.getProperty("apk.version", "1.0.0"), emptyList())
        } else null
        val serverUrl = givenUrl ?: stub!!.baseUrl
        AppTestSupport.pointAppAt(serverUrl)
        println("伺服器: $serverUrl")

        val screen = AppTestSupport.startApp()
        AppTestSupport.waitForFlow(screen, 90)

        println("狀態文字: ${screen.status.text}")
        println("進度: ${screen.progress.progress}%")
        println("載入畫面已隱藏: ${!screen.loading.isShown}")
        val loadedUrl = shadowOf(screen.webView).lastLoadedUrl
        println("WebView 載入: $loadedUrl")
        (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.let { dialog ->
            println("對話框: ${shadowOf(dialog).title} / ${shadowOf(dialog).message}")
            println("按鈕: " + listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
                .mapNotNull { dialog.getButton(it)?.text }.joinToString(", "))
        }
        if (loadedUrl != null) {
            // 主機在頁面開始時呼叫 WebViewClient，並執行 App 注入的腳本
            val client = shadowOf(screen.webView).webViewClient
            val page = object : WebView(screen.activity) {
                override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                    println("注入腳本: ${script.lines().first { it.isNotBlank() }} ...（${script.length} 字元）")
                }
            }
            client.onPageStarted(page, loadedUrl, null)
            val home = client.shouldInterceptRequest(screen.webView, AppTestSupport.request(loadedUrl))
            println("首頁 (${home?.mimeType}):\n" + home?.data?.bufferedReader()?.readText())
            val api = client.shouldInterceptRequest(screen.webView,
                AppTestSupport.request("http://www.mydata.com/api/demo/echo?from=start"))
            println("API 代理 (${api?.mimeType}): " + api?.data?.bufferedReader()?.readText())
        }
        stub?.stop()
    }
}
