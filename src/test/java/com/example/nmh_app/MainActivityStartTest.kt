package com.example.nmh_app

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startShowsLoadingViewWebViewAndHiddenHomeButton() {
        // 指向本機不回應的連接埠，啟動流程停在檢查更新，不連往內建位址
        ServerSocket(0).use { silentServer ->
            AppTestSupport.pointAppAt("http://127.0.0.1:${silentServer.localPort}")
            val screen = AppTestSupport.startApp()
            shadowOf(screen.activity.mainLooper).idle()

            assertEquals("檢查更新中...", screen.status.text)
            assertTrue(screen.status.isShown && screen.progress.isShown)
            assertEquals(100, screen.progress.max)
            assertTrue(screen.webView.parent is SwipeRefreshLayout)
            assertNotNull(shadowOf(screen.webView).getJavascriptInterface("AndroidApiProxy"))
            assertEquals(View.GONE, screen.homeButton.visibility)
        }
    }
}
