/*
 * Runs a full-screen WebView that shows a web bundle stored in app-private storage and served
 * under a fixed local host name, with a loading screen, a back-to-home pill and an optional JS
 * console overlay. onCreate builds the view tree, installs the custom clients and the JavaScript
 * bridge, and then starts downloadAndExtractWebroot. That coroutine refreshes the remote URL
 * lists, offers an APK update, installs any newer web bundle, checks that the webroot has files,
 * and only then hides the loading layer and opens the index page. CustomWebViewClient sends
 * local-host requests to a redirect, to WebViewApiProxyService for /api paths or to
 * LocalResourceService, and hands non-http schemes to the system. CustomWebChromeClient copies
 * page console output to Logcat and, when the overlay exists, into consoleMessages for display.
 */
package com.example.nmh_app

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var loadingContainer: FrameLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var backToHomeButton: LinearLayout
    /**
     * Directory under filesDir that holds the extracted web bundle; the update service writes into
     * it, LocalResourceService reads from it, and downloadAndExtractWebroot checks that it is
     * present and non-empty before the first page load.
     */
    private lateinit var webrootDir: File
    private lateinit var localResourceService: LocalResourceService
    private lateinit var webViewApiProxyService: WebViewApiProxyService
    /**
     * Exposed to page scripts under the name AndroidApiProxy; it is built with the same WebView,
     * the activity's lifecycleScope and localResourceService.
     */
    private lateinit var apiProxyBridge: ApiProxyBridge
    // Console 覆蓋層
    private var consoleOverlay: FrameLayout? = null
    /**
     * These two views exist only once createConsoleOverlay has run; addConsoleMessage returns
     * early while consoleOverlay is null, so they are never read when DEBUG_MODE is off.
     */
    private lateinit var consoleScrollView: ScrollView
    private lateinit var consoleTextView: TextView
    /**
     * Starts collapsed, so only the title bar is visible until the toggle button is pressed.
     */
    private var isConsoleExpanded = false
    private var consoleOverlayX = 0f
    private var consoleOverlayY = 0f
    /**
     * Offset between the finger's raw position and the container's top-left corner, taken at
     * ACTION_DOWN, so the grabbed point stays under the finger while dragging.
     */
    private var consoleTouchStartX = 0f
    private var consoleTouchStartY = 0f
    /**
     * Every entry added while the overlay exists stays here until the clear button empties the
     * list.
     */
    private val consoleMessages = mutableListOf<String>()
    /**
     * Prefixes each console entry with a time such as 14:03:07.042.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())


    companion object {
        private const val TAG = "MainActivity"
        // With this false, the overlay is never created and console output goes only to Logcat.
        private const val DEBUG_MODE = false
        private const val WEBROOT_DIR = "webroot"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before any view is created, so the views built below with this context pick up the
        // theme.
        setTheme(R.style.Theme_Nmhapp)

        webrootDir = File(filesDir, WEBROOT_DIR)

        // 初始化服務
        UpdateUrlService.initialize(this)
        // Both services are created before the WebView so its client can route requests as soon as
        // the first URL loads.
        localResourceService = LocalResourceService(webrootDir)
        webViewApiProxyService = WebViewApiProxyService()

        // 創建主佈局
        val mainLayout = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // 添加視窗內縮，確保在系統 UI 之下
            fitsSystemWindows = true
        }

        // WebView
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // The local web app needs JavaScript and DOM storage; file and content access are
            // enabled as well.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
            }
            // Installed before any loadUrl call, so the first navigation already goes through the
            // request interception and page hooks.
            webViewClient = CustomWebViewClient()
            webChromeClient = CustomWebChromeClient()
        }

        // 初始化 API 代理橋接
        apiProxyBridge = ApiProxyBridge(webView, lifecycleScope, localResourceService)
        
        // 將橋接對象註冊到 WebView
        webView.addJavascriptInterface(apiProxyBridge, "AndroidApiProxy")

        // SwipeRefreshLayout 包裝 WebView
        swipeRefreshLayout = SwipeRefreshLayout(this).apply {
            // SwipeRefreshLayout takes a single child; a pull calls reload, and the spinner is
            // switched off again in CustomWebViewClient.onPageFinished.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            addView(webView)
            setOnRefreshListener {
                // 使用者下拉時重新載入頁面
                webView.reload()
            }
            setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
            )
        }

        // 載入動畫容器
        loadingContainer = createLoadingView()

        // 返回首頁按鈕
        backToHomeButton = createBackToHomeButton()

        // 組裝佈局
        mainLayout.addView(swipeRefreshLayout)
        // Add order decides stacking: the white loading layer covers the WebView, the back button
        // sits above it, and the debug console, when present, is on top.
        mainLayout.addView(loadingContainer)
        mainLayout.addView(backToHomeButton)
        if (DEBUG_MODE) {
            consoleOverlay = createConsoleOverlay()
            mainLayout.addView(consoleOverlay)
        }

        setContentView(mainLayout)

        // 設置返回按鈕行為
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Browser history is consumed first; once it is empty the callback disables itself
            // before re-dispatching, so the dispatcher falls through to the default back action
            // instead of calling this callback again.
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // WebView 沒有歷史記錄了，關閉 APP
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // 開始更新資源
        downloadAndExtractWebroot()
    }

    /**
     * 創建載入動畫視圖
     */
    private fun createLoadingView(): FrameLayout {
        // Besides returning the white full-screen layer, this assigns the progressBar and
        // statusText fields, so it must run before downloadAndExtractWebroot touches them.
        return FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.WHITE)

            // 內容容器
            val contentLayout = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
                // Padding here is in raw pixels, unlike the dpToPx values used elsewhere.
                setPadding(40, 40, 40, 40)
            }

            // Logo
            val logoView = ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.loading_icon)
                layoutParams = LinearLayout.LayoutParams(dpToPx(200), dpToPx(200)).apply {
                    bottomMargin = dpToPx(20)
                }
                scaleType = ImageView.ScaleType.FIT_CENTER
            }

            // 進度條
            progressBar = ProgressBar(this@MainActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                // Determinate with a 0 to 100 range, so the percentages computed in the download
                // callbacks can be written straight in.
                isIndeterminate = false
                max = 100
                progress = 0
                layoutParams = LinearLayout.LayoutParams(
                    dpToPx(300),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // 狀態文字
            statusText = TextView(this@MainActivity).apply {
                text = "啟動中..."
                textSize = 16f
                setTextColor(Color.DKGRAY)
                gravity = Gravity.CENTER
                setPadding(0, 30, 0, 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // 讓錯誤訊息可滾動
            val scrollView = ScrollView(this@MainActivity).apply {
                // Fixed 400dp height lets a long stack trace from updateStatusWithStackTrace
                // scroll inside the loading screen.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(400)
                )
                setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
                addView(statusText)
            }

            contentLayout.addView(logoView)
            contentLayout.addView(progressBar)
            contentLayout.addView(scrollView)

            addView(contentLayout)
        }
    }

    /**
     * dp 轉 px
     */
    private fun dpToPx(dp: Int): Int {
        // Multiplies by the screen density and truncates; at density 2.75, 20dp gives 55px and
        // 15dp gives 41.25, cut to 41px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * 創建返回首頁按鈕
     */
    private fun createBackToHomeButton(): LinearLayout {
        // Hidden at first; onPageStarted shows it for pages on another host and hides it on the
        // local host.
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpToPx(15), dpToPx(8), dpToPx(20), dpToPx(8))
            gravity = Gravity.CENTER_VERTICAL

            // 設置圓角背景
            val drawable = GradientDrawable().apply {
                setColor(Color.parseColor("#FF6B35"))
                // With a 32dp icon plus 8dp top and bottom padding the pill is about 48dp tall, so
                // a 25dp radius rounds the ends fully.
                cornerRadius = dpToPx(25).toFloat()
            }
            background = drawable

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                topMargin = dpToPx(20)
                leftMargin = dpToPx(20)
            }

            visibility = View.GONE
            // Elevation lifts it above the WebView and gives it a shadow.
            elevation = dpToPx(8).toFloat()

            // LOGO 圖標
            val logoView = ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.splash_logo)
                layoutParams = LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)).apply {
                    rightMargin = dpToPx(10)
                }
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            addView(logoView)

            // 文字
            val textView = TextView(this@MainActivity).apply {
                text = "返回香苞漫画"
                textSize = 14f
                setTextColor(Color.WHITE)
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            addView(textView)

            // 點擊事件 - 回到主頁
            setOnClickListener {
                // Returns to the local index page, which shouldInterceptRequest then serves from
                // the webroot.
                webView.loadUrl("http://www.mydata.com/index.html")
            }
        }
    }

    /**
     * 創建 Console 覆蓋層
     */
    private fun createConsoleOverlay(): FrameLayout {
        // The full-screen wrapper exists only as the area within which the console box can be
        // dragged; the box starts 350dp wide at the bottom-end corner.
        return FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // 內容容器
            val container = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.parseColor("#E0000000"))
                setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
            }

            // 標題欄（可拖拉）
            val titleBar = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5))
                setBackgroundColor(Color.parseColor("#FF333333"))
            }

            val titleText = TextView(this@MainActivity).apply {
                text = "JS Console"
                textSize = 14f
                setTextColor(Color.WHITE)
                // Zero width with weight 1 makes the title take the remaining width and pushes
                // both buttons to the right.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            val clearButton = Button(this@MainActivity).apply {
                text = "清除"
                textSize = 12f
                setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
                setOnClickListener {
                    consoleMessages.clear()
                    updateConsoleDisplay()
                }
            }

            val toggleButton = Button(this@MainActivity).apply {
                text = if (isConsoleExpanded) "▼" else "▲"
                textSize = 12f
                setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
                setOnClickListener {
                    // Flips state, shows or hides the scroll area and sets the container to 400dp
                    // or wrap_content; reassigning layoutParams to itself is what makes the new
                    // height take effect.
                    isConsoleExpanded = !isConsoleExpanded
                    text = if (isConsoleExpanded) "▼" else "▲"
                    consoleScrollView.visibility = if (isConsoleExpanded) View.VISIBLE else View.GONE
                    container.layoutParams.height =
                        if (isConsoleExpanded) dpToPx(400) else ViewGroup.LayoutParams.WRAP_CONTENT
                    container.layoutParams = container.layoutParams
                }
            }

            titleBar.addView(titleText)
            titleBar.addView(clearButton)
            titleBar.addView(toggleButton)
            
            // Console 內容（可滾動）
            consoleScrollView = ScrollView(this@MainActivity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(300)
                )
                // Follows isConsoleExpanded, which is false at creation, so the log area starts
                // hidden.
                visibility = if (isConsoleExpanded) View.VISIBLE else View.GONE
            }

            consoleTextView = TextView(this@MainActivity).apply {
                textSize = 11f
                setTextColor(Color.WHITE)
                typeface = android.graphics.Typeface.MONOSPACE
                setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5))
                text = "等待 console 訊息...\n"
            }

            consoleScrollView.addView(consoleTextView)
            
            container.addView(titleBar)
            container.addView(consoleScrollView)

            val params = FrameLayout.LayoutParams(
                dpToPx(350),
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = dpToPx(20)
                rightMargin = dpToPx(20)
            }

            container.layoutParams = params

            // Inside this apply block width and height belong to the wrapper, so the clamp keeps
            // the box fully inside it; returning true on ACTION_DOWN is needed to receive the
            // following ACTION_MOVE events. Example: finger at rawX 500 with the box at x 300
            // stores 200; moving to 650 puts the box at 450, capped at wrapper width minus box
            // width.
            titleBar.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        consoleTouchStartX = event.rawX - container.x
                        consoleTouchStartY = event.rawY - container.y
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val newX = event.rawX - consoleTouchStartX
                        val newY = event.rawY - consoleTouchStartY

                        val screenWidth = width - container.width
                        val screenHeight = height - container.height

                        container.x = newX.coerceIn(0f, screenWidth.toFloat())
                        container.y = newY.coerceIn(0f, screenHeight.toFloat())
                        true
                    }
                    else -> false
                }
            }

            addView(container)
        }
    }

    /**
     * Builds an entry such as "[12:00:01.250] [ERROR] msg" with "at app.js:42" on the next line,
     * and redraws through runOnUiThread because the caller's thread is not assumed.
     */
    private fun addConsoleMessage(level: String, message: String, source: String, lineNumber: Int) {
        // 僅在 Console 覆蓋層存在時（DEBUG_MODE）保留訊息
        if (consoleOverlay == null) return
        consoleMessages.add("[${dateFormat.format(Date())}] [$level] $message\n    at $source:$lineNumber")
        runOnUiThread { updateConsoleDisplay() }
    }

    private fun updateConsoleDisplay() {
        // Rebuilds the whole text each time; the scroll is posted so it runs after the new text is
        // laid out and reaches the last line.
        consoleTextView.text = consoleMessages.joinToString("\n")
        consoleScrollView.post { consoleScrollView.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * 下載並解壓縮 webroot
     */
    private fun downloadAndExtractWebroot() {
        // Runs on lifecycleScope, which uses the main dispatcher and is cancelled when the
        // activity is destroyed. Any exception reaching the outer catch, such as a failed API
        // refresh or an empty webroot, leaves the loading screen up with a tap-to-retry handler.
        lifecycleScope.launch {
            try {
                // 更新 URL 列表和 API URL
                updateStatus("檢查更新中...")
                
                // 更新 URL 列表
                UpdateUrlService.refreshUrlList(this@MainActivity)
                
                // Only the API URL result is checked; a false result aborts the whole flow to the
                // retry screen.
                val apiSuccess = ApiUrlService.refreshApiUrl()
                if (!apiSuccess) {
                    throw Exception("連線失敗，可能是網路波動或是其它不可控之因素，請嘗試刷掉APP並重啟")
                }

                // 1. 檢查並更新 APK
                checkApkUpdate()

                // 2. 檢查並更新 webroot
                val versionInfo = WebViewResourceUpdateService.checkVersionAndUpdate(this@MainActivity, webrootDir)
                // checkApkUpdate catches its own errors and returns once any dialog is shown, so
                // execution reaches here even while that dialog is open. A null result means no
                // newer web bundle, and loading goes on with the existing files.
                if (versionInfo != null) {
                    // A failed bundle update is not fatal: the stack trace is shown for five
                    // seconds and the flow falls through to the check of the files already on
                    // disk.
                    try {
                        updateStatus("發現新版更新")
                        updateStatus("系統更新中，請稍候...")
                        updateProgress(0)

                        WebViewResourceUpdateService.downloadAndInstall(
                            this@MainActivity,
                            versionInfo,
                            webrootDir,
                            onDownloadProgress = { current, total ->
                                if (total > 0) {
                                    // The total > 0 guard skips reports with an unknown size;
                                    // multiplying before dividing gives, for 350 of 700, 35000 /
                                    // 700 = 50.
                                    val progress = (current * 100 / total).toInt()
                                    // The callback's thread is not assumed, so view updates are
                                    // posted to the UI thread.
                                    runOnUiThread {
                                        progressBar.progress = progress
                                        statusText.text = "下載中 $progress%"
                                    }
                                }
                            },
                            onExtractProgress = { current, total ->
                                if (total > 0) {
                                    val progress = (current * 100 / total).toInt()
                                    runOnUiThread {
                                        progressBar.progress = progress
                                        statusText.text = "解壓縮中 $progress% ($current/$total)"
                                    }
                                }
                            }
                        )
                        Log.d(TAG, "資源更新成功")
                        updateProgress(100)
                        updateStatus("更新完成")
                    } catch (e: Exception) {
                        // 更新失敗時顯示完整錯誤訊息並等待5秒
                        Log.e(TAG, "更新資源失敗，將使用本地資源", e)
                        updateStatusWithStackTrace("更新失敗，將使用本地資源\n\n${e.stackTraceToString()}")
                        // delay suspends only this coroutine, so the UI stays responsive while the
                        // error is on screen.
                        delay(5000) // 等待5秒讓用戶查看錯誤訊息
                    }
                }

                // 檢查 webroot 目錄是否存在
                if (!webrootDir.exists()) {
                    // Having no webroot after the update step leaves nothing to serve, so the flow
                    // stops at the retry screen.
                    throw Exception("系統載入失敗，請嘗試刷掉APP並重啟")
                }

                // 檢查是否有實際檔案
                val files = webrootDir.listFiles()
                // An empty directory is treated as a failed load; a null from listFiles does not
                // stop the flow here.
                if (files != null && files.isEmpty()) {
                    throw Exception("系統載入失敗，請嘗試刷掉APP並重啟")
                }

                // 載入完成
                updateStatus("載入完成")
                // The loading layer is hidden before the index page is requested, so the WebView
                // shows its own loading from then on.
                loadingContainer.visibility = View.GONE
                webView.loadUrl("http://www.mydata.com/index.html")

            } catch (e: Exception) {
                Log.e(TAG, "載入失敗", e)
                updateStatus("載入失敗\n點擊重試")
                // The retry listener removes itself before starting again, so extra taps cannot
                // launch a second run.
                loadingContainer.setOnClickListener {
                    loadingContainer.setOnClickListener(null)
                    downloadAndExtractWebroot()
                }
            }
        }
    }

    /**
     * 檢查 APK 更新
     */
    private suspend fun checkApkUpdate() {
        // Errors are only logged, so a failed APK check never stops the web bundle from loading.
        try {
            val apkVersionInfo = APKUpdateService.checkVersionAndUpdate(this)
            if (apkVersionInfo != null) {
                withContext(Dispatchers.Main) {
                    showApkUpdateDialog(apkVersionInfo)
                }
            } else {
                Log.d(TAG, "APK 無需更新")
            }
        } catch (e: Exception) {
            Log.e(TAG, "APK 更新檢查失敗", e)
        }
    }

    /**
     * 顯示 APK 更新對話框
     */
    fun showApkUpdateDialog(versionInfo: VersionInfo) {
        // Not cancelable, so it closes only through one of its two buttons; the positive button
        // starts the APK download.
        val dialog = AlertDialog.Builder(this)
            .setTitle("發現新版本")
            .setMessage("發現新版本 ${versionInfo.version}，是否立即更新？\n\n更新後需要重新啟動應用程式。")
            .setPositiveButton("立即更新") { _, _ ->
                downloadAndInstallApk(versionInfo)
            }
            .setNegativeButton("稍後再說") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.show()
    }

    /**
     * 下載並安裝 APK
     */
    private fun downloadAndInstallApk(versionInfo: VersionInfo) {
        // The download result is reported through the progress dialog; on failure it is replaced
        // by an alert that includes the exception message.
        lifecycleScope.launch {
            try {
                // 使用 ProgressDialog 顯示進度
                val progressDialog = ProgressDialog(this@MainActivity).apply {
                    setTitle("正在下載更新")
                    setMessage("下載中，請稍候...")
                    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    setCancelable(false)
                    max = 100
                    show()
                }

                try {
                    APKUpdateService.downloadAndInstall(
                        this@MainActivity,
                        versionInfo,
                        onProgress = { current, total ->
                            if (total > 0) {
                                val progress = (current * 100 / total).toInt()
                                runOnUiThread {
                                    progressDialog.progress = progress
                                    progressDialog.setMessage("下載中 $progress%")
                                }
                            }
                        }
                    )
                    // 下載完成後，關閉進度對話框
                    runOnUiThread {
                        // Closed only after downloadAndInstall returns; what happens after the
                        // download is left to APKUpdateService.
                        progressDialog.dismiss()
                    }
                    Log.d(TAG, "APK 下載完成，準備安裝")
                } catch (e: Exception) {
                    // 下載失敗時顯示錯誤訊息
                    runOnUiThread {
                        progressDialog.dismiss()
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("更新失敗")
                            .setMessage("APK 下載失敗：${e.message}\n\n請稍後再試。")
                            .setPositiveButton("確定") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                    Log.e(TAG, "APK 下載失敗", e)
                }
            } catch (e: Exception) {
                // The outer catch covers failures outside the download itself, such as building or
                // showing the progress dialog.
                Log.e(TAG, "APK 更新流程失敗", e)
            }
        }
    }

    /**
     * Switches to the main dispatcher, so it can be called from any coroutine context.
     */
    private suspend fun updateProgress(progress: Int) {
        withContext(Dispatchers.Main) {
            progressBar.progress = progress
        }
    }

    /**
     * Also resets size, gravity and typeface, so a status shown after a stack-trace message
     * returns to the normal centered style.
     */
    private suspend fun updateStatus(status: String) {
        withContext(Dispatchers.Main) {
            statusText.text = status
            statusText.textSize = 16f
            statusText.gravity = Gravity.CENTER
            statusText.typeface = android.graphics.Typeface.DEFAULT
        }
    }

    /**
     * 更新狀態並顯示完整堆疊訊息
     */
    private suspend fun updateStatusWithStackTrace(status: String) {
        // Smaller monospaced text aligned top-start keeps stack-trace lines readable inside the
        // 400dp scroll area.
        withContext(Dispatchers.Main) {
            statusText.text = status
            statusText.textSize = 11f
            statusText.gravity = Gravity.TOP or Gravity.START
            statusText.typeface = android.graphics.Typeface.MONOSPACE
        }
    }

    /**
     * 自定義 WebViewClient
     */
    inner class CustomWebViewClient : WebViewClient() {
        /**
         * Schemes are compared in lowercase, and a missing scheme becomes an empty string, so it
         * counts as non-http. Such URLs go to the system through ACTION_VIEW and are always
         * consumed, even when no app can open them. A null request and any http or https URL
         * return false, so the WebView loads them itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request?.url?.let { uri ->
                val urlString = uri.toString()
                val scheme = uri.scheme?.lowercase() ?: ""

                // 檢查是否為非 HTTP/HTTPS 協議（第三方支付、APP scheme 等）
                if (scheme != "http" && scheme != "https") {
                    try {
                        // 嘗試使用系統應用啟動
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                            // The activity context is used here, but the flag still makes the
                            // target app start in its own task.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                        Log.d(TAG, "啟動外部應用: $urlString")
                        return true // 攔截請求，不讓 WebView 處理
                    } catch (e: Exception) {
                        // 找不到對應的應用程式
                        Log.e(TAG, "無法啟動外部應用: $urlString", e)
                        runOnUiThread {
                            android.widget.Toast.makeText(
                                this@MainActivity,
                                "無法啟動應用，請確認是否已安裝",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                        return true // 攔截請求，防止 WebView 嘗試加載
                    }
                } else {
                    // http/https 請求，允許 WebView 正常加載
                    Log.d(TAG, "在 WebView 中載入: $urlString")
                }
            }
            return false
        }

        /**
         * The window.WebView flag is evaluated for every page, while the back button follows the
         * host and the API interceptor script is injected only into local-host pages.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // 注入腳本以標記 WebView 環境（在頁面載入前最早時機注入）
            view?.evaluateJavascript(
                """
                window.WebView = true;
                """.trimIndent(),
                null
            )

            url?.let {
                val host = android.net.Uri.parse(it).host?.lowercase() ?: ""
                runOnUiThread {
                    // 如果 URL 是外部域名（不是本地 www.mydata.com），顯示返回按鈕
                    if (host.isNotEmpty() && host != "www.mydata.com") {
                        backToHomeButton.visibility = View.VISIBLE
                        Log.d(TAG, "外部域名 $host，顯示返回首頁按鈕")
                    } else {
                        backToHomeButton.visibility = View.GONE
                    }
                }
            }

            // 註冊 API 攔截覆寫（最早時機註冊）；外部網頁不注入，不使用原生代理
            if (android.net.Uri.parse(url ?: "").host?.lowercase() != "www.mydata.com") return
            try {
                // The asset is read again on every page start of a local page.
                val interceptorScript = assets.open("api_proxy_interceptor.js").bufferedReader().use { it.readText() }
                view?.evaluateJavascript(interceptorScript, null)
            } catch (e: Exception) {
                Log.e(TAG, "注入 API 攔截器失敗", e)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // 停止下拉刷新動畫
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
        }

        /**
         * For the local host the checks run in this order: /mine or /mine/ gets a 301 to /v2/mine,
         * any path starting with /api goes to the proxy service, and everything else is read from
         * the webroot, with a null path treated as "/". For example, /api/list is proxied and
         * /css/a.css is served from disk. Requests for any other host fall through to the default
         * handling.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            request?.url?.let { uri ->
                val urlString = uri.toString()

                // 檢查是否為需要攔截的本地域名
                if (uri.host == "www.mydata.com") {
                    // 處理 301 重定向：www.mydata.com/mine 轉到 /v2/mine
                    if (uri.path == "/mine" || uri.path == "/mine/") {
                        return localResourceService.create301Redirect("http://www.mydata.com/v2/mine")
                    }

                    // 檢查是否為 API 請求（包含 /api 路徑）
                    if (uri.path != null && uri.path!!.startsWith("/api")) {
                        return webViewApiProxyService.proxyApiRequest(urlString, request)
                    }

                    // 從 assets 讀取本地資源
                    return localResourceService.loadLocalAsset(uri.path ?: "/")
                }
            }

            // 其他請求使用預設方式
            return super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * 自定義 WebChromeClient 用於捕獲 console 訊息
     */
    inner class CustomWebChromeClient : WebChromeClient() {
        /**
         * Only the last path segment of the source is kept. TIP is recorded as INFO, and LOG plus
         * any other level as LOG. The method returns true for every call, null messages included.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            consoleMessage?.let { msg ->
                // 提取文件名（忽略路徑部分）
                val sourceFileName = msg.sourceId()?.substringAfterLast('/') ?: "unknown"
                val message = "[JS Console] ${msg.message()}"
                val detail = "    at $sourceFileName:${msg.lineNumber()}"

                // 根據 console 訊息的級別使用不同的 Log 等級
                when (msg.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> {
                        Log.e(TAG, message)
                        Log.e(TAG, detail)
                        // Does nothing unless the debug overlay was created.
                        addConsoleMessage("ERROR", msg.message() ?: "", sourceFileName, msg.lineNumber())
                    }
                    ConsoleMessage.MessageLevel.WARNING -> {
                        Log.w(TAG, message)
                        Log.w(TAG, detail)
                        addConsoleMessage("WARNING", msg.message() ?: "", sourceFileName, msg.lineNumber())
                    }
                    ConsoleMessage.MessageLevel.DEBUG -> {
                        Log.d(TAG, message)
                        Log.d(TAG, detail)
                        addConsoleMessage("DEBUG", msg.message() ?: "", sourceFileName, msg.lineNumber())
                    }
                    ConsoleMessage.MessageLevel.TIP -> {
                        Log.i(TAG, message)
                        Log.i(TAG, detail)
                        addConsoleMessage("INFO", msg.message() ?: "", sourceFileName, msg.lineNumber())
                    }
                    else -> {
                        Log.i(TAG, message)
                        Log.i(TAG, detail)
                        addConsoleMessage("LOG", msg.message() ?: "", sourceFileName, msg.lineNumber())
                    }
                }
            }
            return true
        }

        /**
         * Both JavaScript dialog hooks pass through to the WebChromeClient defaults unchanged.
         */
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            return super.onJsAlert(view, url, message, result)
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            return super.onJsConfirm(view, url, message, result)
        }
    }
}
