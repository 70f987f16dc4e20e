package com.example.nmh_app

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startShowsLoadingViewWebViewAndHiddenHomeButton() {
        // 指向本機不回應的連接埠，啟動流程停在檢查更新，不連往內建位址
        val silentServer = ServerSocket(0)
        File(RuntimeEnvironment.getApplication().filesDir, "update_url_list.json")
            .writeText("[\"http://127.0.0.1:${silentServer.localPort}\"]")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.mainLooper).idle()
        val views = allViews(activity.window.decorView)

        assertTrue(views.filterIsInstance<TextView>().any { it.text == "檢查更新中..." && it.isShown })
        assertEquals(100, views.filterIsInstance<ProgressBar>().single().max)
        val webView = views.filterIsInstance<WebView>().single()
        assertTrue(webView.parent is SwipeRefreshLayout)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidApiProxy"))
        val homeButton = views.filterIsInstance<TextView>().first { it.text == "返回香苞漫画" }.parent as View
        assertEquals(View.GONE, homeButton.visibility)
        silentServer.close()
    }
}

fun allViews(view: View): List<View> =
    listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
