package com.example.nmh_app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    private fun latestDialog() = ShadowAlertDialog.getLatestDialog() as? AlertDialog

    private fun startWithNewVersion(): Screen {
        AppTestSupport.startStub(apkVersion = "2.0.0")
        val screen = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(screen))
        val dialog = latestDialog()!!
        assertEquals("發現新版本", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.startsWith("發現新版本 2.0.0"))
        return screen
    }

    @Test
    fun newVersionDownloadsAndOpensInstallerThroughFileProvider() {
        val screen = startWithNewVersion()
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val activity = shadowOf(screen.activity)
        assertTrue(AppTestSupport.waitUntil { activity.peekNextStartedActivity() != null })

        val intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.example.nmh_app.fileprovider/apk/update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = java.io.File(screen.activity.getExternalFilesDir(null), "update.apk")
        assertEquals("APK 2.0.0", apk.readText())
    }

    @Test
    fun failedDownloadShowsErrorAndLaterCloses() {
        val screen = startWithNewVersion()
        val offer = latestDialog()!!
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(screen.activity.mainLooper).idle()
        assertFalse(offer.isShowing)

        // 下載位址失效時顯示「更新失敗」
        screen.activity.showApkUpdateDialog(VersionInfo("2.0.0", "http://127.0.0.1:1/app.apk"))
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppTestSupport.waitUntil { shadowOf(latestDialog()).title == "更新失敗" })
        assertTrue(latestDialog()!!.isShowing)
        assertNull(shadowOf(screen.activity).peekNextStartedActivity())
    }

    @Test
    fun sameVersionShowsNoDialog() {
        AppTestSupport.startStub(apkVersion = "1.0.0")
        val screen = AppTestSupport.startApp()
        assertTrue(AppTestSupport.waitForFlow(screen))
        assertFalse(screen.loading.isShown)
        assertNull(latestDialog())
    }
}
