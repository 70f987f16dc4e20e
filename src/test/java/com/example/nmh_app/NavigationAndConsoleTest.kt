package com.example.nmh_app

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationAndConsoleTest {
    private lateinit var screen: Screen
    private val webView get() = screen.webView
    private val client get() = shadowOf(webView).webViewClient

    @Before
    fun start() {
        // 不需要伺服器：指向本機未使用的連接埠
        AppTestSupport.pointAppAt(AppTestSupport.deadUrl())
        screen = AppTestSupport.startApp()
    }

    @Test
    fun linksHomeButtonBackAndPullToRefresh() {
        assertTrue(client.shouldOverrideUrlLoading(webView, AppTestSupport.request("someapp://pay?id=1")))
        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "someapp://pay?id=1"), listOf(intent.action, intent.dataString))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(client.shouldOverrideUrlLoading(webView, AppTestSupport.request("https://pay.example/")))

        // 外部網頁：不注入攔截器，橋接也不為它代理
        webView.loadUrl("https://pay.example/checkout")
        client.onPageStarted(webView, "https://pay.example/checkout", null)
        assertEquals(View.VISIBLE, screen.homeButton.visibility)
        assertEquals("window.WebView = true;", shadowOf(webView).lastEvaluatedJavascript)
        (shadowOf(webView).getJavascriptInterface("AndroidApiProxy") as ApiProxyBridge)
            .proxyRequest("x", "http://www.mydata.com/index.html", "GET", "{}", null)
        assertFalse(AppTestSupport.waitUntil(2) { shadowOf(webView).lastEvaluatedJavascript.contains("__apiProxyCallback__") })
        screen.homeButton.performClick()
        assertEquals("http://www.mydata.com/index.html", shadowOf(webView).lastLoadedUrl)
        client.onPageStarted(webView, "http://www.mydata.com/index.html", null)
        assertEquals(View.GONE, screen.homeButton.visibility)
        val interceptor = screen.activity.assets.open("api_proxy_interceptor.js").bufferedReader().readText()
        assertEquals(interceptor, shadowOf(webView).lastEvaluatedJavascript)

        shadowOf(webView).setCanGoBack(true)
        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(screen.activity.isFinishing)

        // 下拉手勢重新載入，頁面結束時停止刷新動畫
        val refresh = webView.parent as SwipeRefreshLayout
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)
            .forEach { (action, y) -> refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50f, y, 0)) }
        assertTrue(refresh.isRefreshing)
        // 刷新動畫結束時 SwipeRefreshLayout 呼叫 App 註冊的監聽器；Robolectric 不繪製畫面，故直接呼叫它
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageFinished(webView, "http://www.mydata.com/index.html")
        assertFalse(refresh.isRefreshing)

        shadowOf(webView).setCanGoBack(false)
        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun schemeWithoutAppShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, AppTestSupport.request("someapp://pay")))
        assertEquals("無法啟動應用，請確認是否已安裝", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun consoleMessagesAreLoggedByLevel() {
        val chrome = shadowOf(webView).webChromeClient
        val levels = mapOf(ConsoleMessage.MessageLevel.ERROR to Log.ERROR, ConsoleMessage.MessageLevel.WARNING to Log.WARN,
            ConsoleMessage.MessageLevel.DEBUG to Log.DEBUG, ConsoleMessage.MessageLevel.TIP to Log.INFO,
            ConsoleMessage.MessageLevel.LOG to Log.INFO)
        levels.forEach { (level, priority) ->
            ShadowLog.clear()
            assertTrue(chrome.onConsoleMessage(ConsoleMessage("msg $level", "http://www.mydata.com/js/app.js", 12, level)))
            val logs = ShadowLog.getLogsForTag("MainActivity").map { it.type to it.msg }
            assertEquals(listOf(priority to "[JS Console] msg $level", priority to "    at app.js:12"), logs)
        }
    }
}
