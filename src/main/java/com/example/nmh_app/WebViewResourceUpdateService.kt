/*
 * Decides whether a WebView resource folder needs refreshing, then downloads, checks and installs
 * a new ZIP package into it. checkVersionAndUpdate tries each base URL from
 * UpdateUrlService.urlList until one returns usable version JSON, which passes through
 * EncryptionUtils.decryptResponseData first. It compares the remote version with the one stored in
 * version.json inside the folder and returns a VersionInfo only when they differ. The caller
 * passes that VersionInfo to downloadAndInstall. It downloads to a cache file, extracts into a
 * sibling staging folder, swaps the staging folder in for the target, and writes version.json
 * last. Every step runs on Dispatchers.IO.
 */
package com.example.nmh_app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * WebView 資源更新服務
 *
 * 負責檢查版本、下載資源 ZIP 檔案、解壓縮並替換到指定目錄
 */
object WebViewResourceUpdateService {
  private const val TAG = "WebViewVersionService"

  /**
   * Appended unchanged to every base URL, so base URLs must not end with a slash that would double
   * up.
   */
  private const val VERSION_LATEST_PATH = "/api/share/webviewVersion/latest?site=LEGACY_MH"
  /**
   * Lives inside the webroot folder; it is read by checkVersionAndUpdate and rewritten by
   * saveVersion after each successful install.
   */
  private const val VERSION_FILE = "version.json"
  /**
   * Fixed name inside cacheDir, so each download replaces whatever a previous run left behind.
   */
  private const val TEMP_ZIP_FILE = "package.zip"
  /**
   * A chain may be followed this many times; the hop after that is treated as a failed response.
   */
  private const val MAX_REDIRECTS = 20

  /**
   * 檢查版本，判斷是否需要更新
   *
   * @param webrootDir WebView 資源目錄
   * @return 如果需要更新，返回遠端版本資訊；否則返回 null（使用本地資源）
   */
  suspend fun checkVersionAndUpdate(
    context: Context,
    webrootDir: File
  ): VersionInfo? = withContext(Dispatchers.IO) {
    // 1. 下載最新版本資訊
    val remoteVersionInfo = try {
      downloadVersionInfo()
    } catch (e: Exception) {
      Log.e(TAG, "版本檢查失敗，將使用本地資源", e)
      return@withContext null
    }

    // Null means the URL list was empty or every base URL failed, so the caller keeps the current
    // local files.
    if (remoteVersionInfo == null) {
      Log.w(TAG, "無法獲取遠端版本資訊，將使用本地資源")
      return@withContext null
    }

    // 2. 讀取本地版本
    val versionFile = File(webrootDir, VERSION_FILE)
    // localVersion ends up empty when version.json is missing, is not valid JSON or has no
    // "version" key, and an empty value forces an update below.
    val localVersion = if (versionFile.exists()) {
      try {
        val json = JSONObject(versionFile.readText())
        json.optString("version", "")
      } catch (e: Exception) {
        Log.w(TAG, "讀取本地版本失敗", e)
        ""
      }
    } else {
      ""
    }

    // 3. 比較版本並決定是否需要更新
    return@withContext try {
      // Versions are compared as plain strings, not ordered. Local "1.3" against remote "1.2"
      // still updates, because any difference counts.
      val shouldUpdate = localVersion.isEmpty() ||
          localVersion != remoteVersionInfo.version ||
          !webrootDir.exists()

      if (shouldUpdate) {
        Log.d(TAG, "需要更新: 本地版本=$localVersion, 遠端版本=${remoteVersionInfo.version}")
        remoteVersionInfo
      } else {
        Log.d(TAG, "無需更新: 本地版本=$localVersion, 遠端版本=${remoteVersionInfo.version}")
        null
      }
    } catch (e: Exception) {
      Log.e(TAG, "版本檢查失敗，將使用本地資源", e)
      null
    }
  }

  /**
   * 從 API 下載版本資訊
   * 實作 Fallback 機制：依序嘗試 UpdateUrlService 中的 URL 列表
   */
  private suspend fun downloadVersionInfo(): VersionInfo? = withContext(Dispatchers.IO) {
    // 遍歷所有可用的更新 URL
    for (baseUrl in UpdateUrlService.urlList) {
      var connection: HttpURLConnection? = null
      try {
        // A malformed base URL throws here and is caught below, which moves on to the next base
        // URL rather than ending the search.
        val versionUrl = URL("$baseUrl$VERSION_LATEST_PATH")
        Log.d(TAG, "嘗試從 $versionUrl 下載版本資訊")
        connection = versionUrl.openConnection() as HttpURLConnection
        connection.apply {
          // Each base URL can wait up to 10 s to connect and 10 s for each read before the next
          // one is tried.
          connectTimeout = 10000
          readTimeout = 10000
          setRequestProperty("Encryption-Version", "1.0")
        }

        // Reading responseCode is what actually sends the request; continue still runs the finally
        // block, so the connection is closed before the next URL.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
          Log.w(TAG, "從 $baseUrl 下載版本資訊失敗，HTTP 響應碼: ${connection.responseCode}")
          continue
        }

        val responseText = connection.inputStream.bufferedReader().use { it.readText() }
        // Decryption or JSON parsing failures throw into the catch below and count as a failed
        // URL, the same as a network error.
        val decryptedJson = EncryptionUtils.decryptResponseData(responseText)
        val json = JSONObject(decryptedJson)

        val version = json.optString("version", "")
        val downloadUrl = json.optString("downloadUrl", "")

        // The first base URL that yields both fields wins, and the remaining URLs are not
        // contacted.
        if (version.isNotEmpty() && downloadUrl.isNotEmpty()) {
          Log.d(TAG, "成功從 $baseUrl 獲取版本資訊: version=$version, downloadUrl=$downloadUrl")
          return@withContext VersionInfo(version, downloadUrl)
        } else {
          Log.w(TAG, "從 $baseUrl 獲取的版本資訊不完整: version=$version, downloadUrl=$downloadUrl")
          continue
        }
      } catch (e: Exception) {
        Log.w(TAG, "從 $baseUrl 下載版本資訊失敗", e)
        continue
      } finally {
        connection?.disconnect()
      }
    }

    Log.e(TAG, "所有更新 URL 都無法獲取版本資訊")
    null
  }

  /**
   * 下載並安裝資源包
   *
   * @param context Activity context，用於取得快取目錄
   * @param versionInfo 版本資訊
   * @param webrootDir WebView 資源目錄
   * @param onDownloadProgress 下載進度回調 (已下載位元組, 總位元組)
   * @param onExtractProgress 解壓縮進度回調 (done: Int, total: Int)
   */
  suspend fun downloadAndInstall(
    context: Context,
    versionInfo: VersionInfo,
    webrootDir: File,
    onDownloadProgress: ((Long, Long) -> Unit)? = null,
    onExtractProgress: ((Int, Int) -> Unit)? = null
  ) = withContext(Dispatchers.IO) {
    // The steps are ordered so that version.json is written only after the new folder is in place.
    // If download or extraction fails, the old folder and its old version stay put, and the next
    // check will retry. Writing the version before the swap would lose it, because the swap
    // replaces the whole folder.
    try {
      // 1. 下載 ZIP 檔案
      val zipFile = downloadFile(
        context = context,
        urlString = versionInfo.downloadUrl,
        onProgress = onDownloadProgress
      )

      // 2. 解壓縮到 webroot
      extractZip(
        zipFile = zipFile,
        targetDir = webrootDir,
        onProgress = onExtractProgress
      )

      // 3. 清理暫存 ZIP 檔案
      zipFile.delete()

      // 4. 更新版本資訊
      saveVersion(versionInfo, webrootDir)

      Log.d(TAG, "資源更新成功")
    } catch (e: Exception) {
      Log.e(TAG, "下載或安裝失敗", e)
      // Errors are logged and rethrown, so unlike checkVersionAndUpdate the caller must handle
      // failure itself.
      throw e
    }
  }

  /**
   * 下載檔案
   */
  private suspend fun downloadFile(
    context: Context,
    urlString: String,
    onProgress: ((Long, Long) -> Unit)? = null,
    redirects: Int = 0
  ): File = withContext(Dispatchers.IO) {
    // Each redirect hop re-enters this method with a fresh connection, so the headers below are
    // set again on every hop.
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    try {
      connection.apply {
        connectTimeout = 30000
        readTimeout = 30000
        instanceFollowRedirects = false  // 手動處理重定向以便記錄詳細資訊

        // 設定 User-Agent 和其他 headers，模擬瀏覽器行為
        setRequestProperty(
          "User-Agent",
          "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        )
        setRequestProperty("Accept", "*/*")
        setRequestProperty("Accept-Language", "zh-TW,zh;q=0.9,en;q=0.8")
        // Asking for an uncompressed body keeps the byte count read below comparable with
        // Content-Length.
        setRequestProperty("Accept-Encoding", "identity")  // 避免 gzip 壓縮
        setRequestProperty("Connection", "keep-alive")
        setRequestProperty("Cache-Control", "no-cache")
      }

      // 記錄詳細的請求資訊
      Log.d(TAG, "========== 下載檔案請求詳情 ==========")
      Log.d(TAG, "請求 URL: $urlString")
      Log.d(TAG, "連接超時: ${connection.connectTimeout}ms")
      Log.d(TAG, "讀取超時: ${connection.readTimeout}ms")
      Log.d(TAG, "請求方法: ${connection.requestMethod}")
      Log.d(TAG, "---------- 請求 Headers ----------")
      connection.requestProperties.forEach { (key, values) ->
        Log.d(TAG, "Request Header: $key = ${values.joinToString(", ")}")
      }

      val responseCode = connection.responseCode
      val contentType = connection.contentType

      // 記錄響應資訊
      Log.d(TAG, "---------- 響應資訊 ----------")
      Log.d(TAG, "響應碼: $responseCode")
      Log.d(TAG, "Content-Type: $contentType")
      Log.d(TAG, "Content-Length: ${connection.contentLength}")
      Log.d(TAG, "---------- 響應 Headers ----------")
      connection.headerFields.forEach { (key, values) ->
        val headerKey = key ?: "Status"
        Log.d(TAG, "Response Header: $headerKey = ${values.joinToString(", ")}")
      }

      // 處理重定向 (3xx)
      if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
        responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
        responseCode == 307 || // HTTP_TEMP_REDIRECT
        responseCode == 308
      ) { // HTTP_PERM_REDIRECT

        val redirectUrl = connection.getHeaderField("Location")
        Log.w(TAG, "收到重定向響應 $responseCode，Location: $redirectUrl")

        // With redirects starting at 0, hops are followed while redirects is below 20. A relative
        // Location such as "/pkg/a.zip" resolves against the current URL's scheme and host. A
        // missing Location or an exhausted count falls through to the non-200 check and throws.
        if (redirectUrl != null && redirects < MAX_REDIRECTS) {
          connection.disconnect()
          Log.d(TAG, "嘗試跟隨重定向到: $redirectUrl")
          // 遞迴處理重定向（相對位址以目前網址解析）
          return@withContext downloadFile(context, URL(url, redirectUrl).toString(), onProgress, redirects + 1)
        }
      }

      if (responseCode != HttpURLConnection.HTTP_OK) {
        Log.e(TAG, "$urlString 下載失敗，HTTP 響應碼: $responseCode")
        Log.d(TAG, "=====================================")
        throw Exception("系統更新失敗，請稍後再試")
      }

      // Check Content-Type
      if (contentType != null &&
        !contentType.contains("zip") &&
        !contentType.contains("octet-stream")
      ) {

        // The body is read as text only to keep its first 200 characters for the log before
        // failing; a null Content-Type skips this check entirely.
        val errorBody = connection.inputStream.bufferedReader().readText().take(200)
        Log.e(
          TAG,
          "Content-Type 不是 ZIP 格式: $contentType, 響應內容預覽: $errorBody"
        )
        Log.d(TAG, "=====================================")
        throw Exception("系統更新失敗，請稍後再試")
      }

      Log.d(TAG, "開始下載檔案...")

      // 下載檔案到快取目錄
      val cacheDir = context.cacheDir
      val tempFile = File(cacheDir, TEMP_ZIP_FILE)

      // 如果檔案已存在，先刪除
      if (tempFile.exists()) {
        tempFile.delete()
      }

      // HttpURLConnection reports -1 when the length is unknown, so the total passed to onProgress
      // can be -1 and the size check below is then skipped.
      val contentLength = connection.contentLength.toLong()
      var downloadedBytes: Long = 0
      var lastProgressTime = System.currentTimeMillis()

      connection.inputStream.use { input ->
        FileOutputStream(tempFile).use { output ->
          val buffer = ByteArray(8192)
          var bytesRead: Int
          while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
            downloadedBytes += bytesRead

            // 節流回調（每 100ms 更新一次）
            val now = System.currentTimeMillis()
            // The callback fires at most about every 100 ms, and the call after the loop makes
            // sure the final byte count is always reported.
            if (onProgress != null && now - lastProgressTime >= 100) {
              onProgress(downloadedBytes, contentLength)
              lastProgressTime = now
            }
          }
          output.flush()
          // Forces the written bytes to storage before the file is checked and opened as a ZIP.
          output.fd.sync()

          // 最終進度回調
          if (onProgress != null) {
            onProgress(downloadedBytes, contentLength)
          }
        }
      }

      Log.d(TAG, "下載完成，已讀取: $downloadedBytes bytes")

      // 驗證下載完整性
      if (contentLength > 0 && downloadedBytes != contentLength) {
        // For example, an expected 1,048,576 bytes with 900,000 received deletes the partial file
        // and throws.
        Log.e(TAG, "下載不完整: 預期 $contentLength bytes，實際 $downloadedBytes bytes")
        tempFile.delete()
        Log.d(TAG, "=====================================")
        throw Exception("系統更新失敗，請稍後再試")
      }

      // 驗證檔案
      if (!tempFile.exists() || tempFile.length() == 0L) {
        // This catches an empty body when no Content-Length was sent, since the size comparison
        // above did not run.
        Log.e(TAG, "下載的檔案不存在或為空")
        Log.d(TAG, "=====================================")
        throw Exception("系統更新失敗，請稍後再試")
      }

      Log.d(TAG, "檔案已儲存到: ${tempFile.absolutePath}, 大小: ${tempFile.length()} bytes")

      // 驗證檔案是否為有效的 ZIP 格式
      FileInputStream(tempFile).use { input ->
        val header = ByteArray(4)
        // Files of 1 to 3 bytes end up here; zero-length files were already rejected.
        if (input.read(header) < 4) {
          Log.e(TAG, "檔案太小，不是有效的 ZIP 文件")
          tempFile.delete()
          Log.d(TAG, "=====================================")
          throw Exception("系統更新失敗，請稍後再試")
        }

        // ZIP file magic number: 50 4B 03 04 or 50 4B 05 06 (empty ZIP)
        val isValidZip = header[0].toInt() == 0x50 && header[1].toInt() == 0x4B && (header[2].toInt() == 0x03 || header[2].toInt() == 0x05)

        if (!isValidZip) {
          val headerHex = header.joinToString(" ") { "%02X".format(it) }
          // The file is read as text only for the log preview, then deleted before throwing.
          val contentPreview = tempFile.bufferedReader().use { it.readText().take(500) }
          Log.e(
            TAG,
            "檔案頭錯誤: $headerHex (應為 50 4B 03/05 xx), 文件內容預覽: $contentPreview"
          )
          tempFile.delete()
          Log.d(TAG, "=====================================")
          throw Exception("系統更新失敗，請稍後再試")
        }

        Log.d(TAG, "ZIP 檔案驗證通過")
      }

      Log.d(TAG, "下載檔案成功完成")
      Log.d(TAG, "=====================================")
      tempFile
    } finally {
      connection.disconnect()
    }
  }

  /**
   * 解壓縮 ZIP 檔案到目標目錄
   */
  private suspend fun extractZip(
    zipFile: File,
    targetDir: File,
    onProgress: ((Int, Int) -> Unit)? = null
  ) = withContext(Dispatchers.IO) {
    // 驗證輸入檔案
    if (!zipFile.exists() || zipFile.length() == 0L) {
      throw Exception("系統更新失敗，請稍後再試")
    }

    // 先解壓縮到暫存目錄，成功後才替換目標目錄；失敗時目標目錄保持原樣
    val stagingDir = File(targetDir.parentFile, targetDir.name + ".new")
    // The staging folder sits in the same parent as the target, named like "webroot.new", so the
    // final swap is a rename. Leftovers from an earlier failed run are removed first.
    if (stagingDir.exists()) {
      stagingDir.deleteRecursively()
    }

    // 創建暫存目錄
    stagingDir.mkdirs()

    var extractedCount = 0
    var dirCount = 0
    var totalFiles = 0

    try {
      ZipFile(zipFile).use { zip ->
        // 計算 ZIP 中的檔案數（不含目錄）
        val entryEnum = zip.entries()
        // A first pass counts only non-directory entries so the progress total matches
        // extractedCount, which also skips directories.
        while (entryEnum.hasMoreElements()) {
          val entry = entryEnum.nextElement()
          if (!entry.isDirectory) {
            totalFiles++
          }
        }

        // 重新獲取 entries 進行解壓縮
        val entries = zip.entries()
        var lastProgressTime = System.currentTimeMillis()

        while (entries.hasMoreElements()) {
          val entry = entries.nextElement()
          val entryFile = File(stagingDir, entry.name)

          // 防止路徑遍歷攻擊
          val targetPath = stagingDir.canonicalPath
          val entryPath = entryFile.canonicalPath
          // An entry such as "../x" canonicalises outside staging and is rejected. The separator
          // suffix stops a sibling such as "webroot.newer" from passing a bare prefix test.
          if (entryPath != targetPath && !entryPath.startsWith(targetPath + File.separator)) {
            Log.e(TAG, "不安全的 ZIP 條目: ${entry.name}")
            throw Exception("系統更新失敗，請稍後再試")
          }

          if (entry.isDirectory) {
            entryFile.mkdirs()
            dirCount++
          } else {
            // 確保父目錄存在
            entryFile.parentFile?.mkdirs()
            // 解壓縮檔案
            zip.getInputStream(entry).use { input ->
              FileOutputStream(entryFile).use { output ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                  output.write(buffer, 0, bytesRead)
                }
                output.flush()
                output.fd.sync()
              }
            }

            extractedCount++
            val now = System.currentTimeMillis()
            // Reports on every tenth file or after 100 ms. For 25 files extracted quickly, calls
            // happen at 10 and 20, plus the final 25/25 after the loop.
            if (onProgress != null && (extractedCount % 10 == 0 || now - lastProgressTime >= 100)) {
              onProgress(extractedCount, totalFiles)
              lastProgressTime = now
            }
          }
        }

        // 最終進度回調
        if (onProgress != null) {
          onProgress(extractedCount, totalFiles)
        }
      }

      // 驗證解壓縮結果
      if (extractedCount == 0) {
        // An archive holding only directories counts as a failure. The catch below removes staging
        // and leaves the target untouched.
        Log.e(TAG, "ZIP 檔案中沒有檔案")
        throw Exception("系統更新失敗，請稍後再試")
      }

      // 以解壓縮的內容替換目標目錄
      targetDir.deleteRecursively()
      // The old target is deleted before the rename, because the rename does not replace an
      // existing folder.
      if (!stagingDir.renameTo(targetDir)) {
        throw Exception("系統更新失敗，請稍後再試")
      }

      Log.d(TAG, "解壓縮成功: $extractedCount 個檔案, $dirCount 個目錄")
    } catch (e: ZipException) {
      Log.e(TAG, "ZIP 格式錯誤", e)
      // 清理部分解壓的檔案
      if (stagingDir.exists()) {
        stagingDir.deleteRecursively()
      }
      // Every failure, including the ones thrown inside the try, is rewrapped with the same
      // message and the original as cause after staging is cleaned up.
      throw Exception("系統更新失敗，請稍後再試", e)
    } catch (e: Exception) {
      Log.e(TAG, "解壓縮失敗", e)
      // 清理部分解壓的檔案
      if (stagingDir.exists()) {
        stagingDir.deleteRecursively()
      }
      throw Exception("系統更新失敗，請稍後再試", e)
    }
  }

  /**
   * 儲存版本資訊到本地
   */
  private suspend fun saveVersion(versionInfo: VersionInfo, webrootDir: File) =
    withContext(Dispatchers.IO) {
      try {
        val versionFile = File(webrootDir, VERSION_FILE)
        // The swap may have produced a folder, but mkdirs keeps the write working if the folder is
        // absent.
        webrootDir.mkdirs()
        val json = JSONObject().apply {
          put("version", versionInfo.version)
          put("downloadUrl", versionInfo.downloadUrl)
        }
        versionFile.writeText(json.toString())
        Log.d(TAG, "版本資訊已儲存: version=${versionInfo.version}")
      } catch (e: Exception) {
        // Failures are only logged. Installation still counts as successful, and the missing
        // version makes the next check download again.
        Log.e(TAG, "儲存版本資訊失敗", e)
      }
    }
}
