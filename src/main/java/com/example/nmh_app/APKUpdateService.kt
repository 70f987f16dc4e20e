/*
 * Checks a server for the latest app version and, when it differs from the installed one,
 * downloads an APK and opens the system installer for it. checkVersionAndUpdate calls
 * downloadVersionInfo, which tries each base URL from UpdateUrlService.urlList in turn, decrypts
 * the body with EncryptionUtils and returns the first complete version and downloadUrl pair. The
 * caller then passes that VersionInfo to downloadAndInstall, which writes the file under a fixed
 * name in the app's external files directory and starts an ACTION_VIEW intent through a
 * FileProvider URI. Failures during the check come back as null, while download or install
 * failures are rethrown.
 */
package com.example.nmh_app

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * APK 版本檢查與自動更新服務
 * 
 * 功能：
 * 1. 從伺服器讀取最新版本號
 * 2. 比對本地版本，如果需要更新則從 downloadUrl 下載 APK
 * 3. 安裝 APK
 */
object APKUpdateService {
    private const val TAG = "APKUpdateService"
    
    /**
     * The query path is appended to every base URL, and the site parameter is always the same.
     */
    private const val VERSION_LATEST_PATH = "/api/share/apkVersion/latest?site=LEGACY_MH"
    
    /**
     * Because the name is fixed, each download overwrites the previous one in the same directory.
     */
    private const val TEMP_APK_FILE = "update.apk"

    /**
     * 檢查版本是否需要更新
     * 
     * @param context 應用程式上下文
     * @return 若需要更新則返回遠端 VersionInfo，否則或發生錯誤時返回 null
     */
    suspend fun checkVersionAndUpdate(context: Context): VersionInfo? = withContext(Dispatchers.IO) {
        // Any exception here is logged and turned into null, so callers cannot tell a failed check
        // from "no update needed".
        try {
            // 1. 從伺服器下載版本資訊
            val remoteVersionInfo = downloadVersionInfo()
            if (remoteVersionInfo == null) {
                Log.w(TAG, "無法獲取遠端版本資訊")
                return@withContext null
            }
            
            // 2. 取得本地版本
            val currentVersion = try {
                // A null versionName becomes an empty string, which the comparison below always
                // treats as needing an update.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: Exception) {
                Log.w(TAG, "無法獲取當前版本", e)
                ""
            }
            
            // 3. 比對版本：如果版本號不同，需要更新
            val needUpdate = currentVersion.isEmpty() || currentVersion != remoteVersionInfo.version
            
            // The comparison is plain string inequality, not ordering: local "1.2.0" against
            // remote "1.1.9" still counts as an update, while "1.2.0" against "1.2.0" returns
            // null.
            if (!needUpdate) {
                Log.d(TAG, "無需更新: 本地版本=$currentVersion, 遠端版本=${remoteVersionInfo.version}")
                return@withContext null
            }
            
            Log.d(TAG, "需要更新: 本地版本=$currentVersion, 遠端版本=${remoteVersionInfo.version}")
            
            // 4. 返回版本資訊讓呼叫端決定是否下載
            return@withContext remoteVersionInfo
        } catch (e: Exception) {
            Log.e(TAG, "版本檢查失敗", e)
            return@withContext null
        }
    }
    
    /**
     * 從伺服器下載最新版本資訊
     * 依序嘗試已配置的 URL，任一成功即返回
     * 響應資料需經解密後再解析
     * 
     * @return VersionInfo 若成功，否則返回 null
     */
    private suspend fun downloadVersionInfo(): VersionInfo? = withContext(Dispatchers.IO) {
        // URLs are tried in list order and the first complete response wins; a non-200 code, an
        // exception or incomplete JSON moves on to the next URL, and an empty list goes straight
        // to null.
        for (baseUrl in UpdateUrlService.urlList) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("$baseUrl$VERSION_LATEST_PATH")
                Log.d(TAG, "嘗試從 $url 下載版本資訊")
                
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                // 使用加密傳輸
                connection.setRequestProperty("Encryption-Version", "1.0")
                
                // Reading responseCode sends the request, so the header above must be set before
                // this line.
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The whole body is read as UTF-8 text before it is decrypted.
                    val encryptedData = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // 解密響應數據
                    val jsonString = EncryptionUtils.decryptResponseData(encryptedData)
                    
                    val jsonResponse = JSONObject(jsonString)
                    // optString falls back to "", so a missing key counts as incomplete, and both
                    // fields must be non-empty.
                    val version = jsonResponse.optString("version", "")
                    val downloadUrl = jsonResponse.optString("downloadUrl", "")
                    
                    if (version.isNotEmpty() && downloadUrl.isNotEmpty()) {
                        Log.d(TAG, "成功從 $baseUrl 獲取版本資訊: version=$version, downloadUrl=$downloadUrl")
                        return@withContext VersionInfo(version, downloadUrl)
                    } else {
                        Log.w(TAG, "從 $baseUrl 獲取的版本資訊不完整: version=$version, downloadUrl=$downloadUrl")
                    }
                } else {
                    Log.w(TAG, "從 $baseUrl 下載版本資訊失敗，HTTP 響應碼: $responseCode")
                }
            } catch (e: Exception) {
                Log.w(TAG, "從 $baseUrl 下載版本資訊失敗", e)
            } finally {
                // This also runs when the loop returns from inside the try.
                connection?.disconnect()
            }
        }
        
        Log.e(TAG, "所有更新 URL 都無法獲取版本資訊")
        return@withContext null
    }
    
    /**
     * 下載 APK 並進行安裝
     * 
     * @param context 應用程式上下文
     * @param versionInfo 版本資訊
     * @param onProgress 進度回調 (bytesRead, totalBytes)
     */
    suspend fun downloadAndInstall(
        context: Context,
        versionInfo: VersionInfo,
        onProgress: ((Long, Long) -> Unit)? = null
    ): Unit = withContext(Dispatchers.IO) {
        // Unlike the version check, failures here are rethrown after logging.
        try {
            // 1. 下載 APK
            val apkFile = downloadFile(context, versionInfo.downloadUrl, onProgress)
            
            // 2. 安裝 APK
            installApk(context, apkFile)
            
            // installApk only starts the installer activity, so this log runs without waiting for
            // the installation to finish.
            Log.d(TAG, "APK 下載成功，開始安裝")
        } catch (e: Exception) {
            Log.e(TAG, "下載或安裝失敗", e)
            // 重新拋出異常交由呼叫端處理
            throw e
        }
    }
    
    /**
     * 下載檔案
     * @param context 應用程式上下文
     * @param urlString 下載 URL
     * @param onProgress 進度回調（在 IO 執行緒中執行）
     */
    private suspend fun downloadFile(
        context: Context,
        urlString: String,
        onProgress: ((Long, Long) -> Unit)? = null
    ): File = withContext(Dispatchers.IO) {
        // The timeouts are longer than the 10-second ones used for the version check.
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        
        try {
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "下載失敗，HTTP 響應碼: $responseCode")
                // A non-200 response aborts before any file is touched.
                throw Exception("APK 下載失敗，請稍後再試")
            }
            
            // 創建臨時檔案
            val tempFile = File(context.getExternalFilesDir(null), TEMP_APK_FILE)
            // Removing the old file ensures that no data from an earlier download remains.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            
            // contentLength is -1 when the server sends no length; the callback then receives -1
            // as the total, and the size check below is skipped.
            val contentLength = connection.contentLength
            var downloadedBytes = 0L
            var lastProgressTime = System.currentTimeMillis()
            
            connection.inputStream.use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    
                    // read returns -1 at end of stream, and also() stores the count for the write
                    // below.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        
                        // 限制進度更新頻率，每 100ms 更新一次
                        val currentTime = System.currentTimeMillis()
                        // Throttles callbacks: if chunks arrive every 10 ms, roughly one callback
                        // fires per ten chunks.
                        if (currentTime - lastProgressTime >= 100) {
                            onProgress?.invoke(downloadedBytes, contentLength.toLong())
                            lastProgressTime = currentTime
                        }
                    }
                    
                    // 確保所有數據都寫入檔案
                    outputStream.flush()
                    // Forces the bytes onto storage before the file is handed to the installer.
                    outputStream.fd.sync() // 強制同步到存儲設備
                    
                    // 確保最後一次進度回調
                    onProgress?.invoke(downloadedBytes, contentLength.toLong())
                }
            }
            
            // 驗證下載完整性
            if (contentLength > 0 && downloadedBytes != contentLength.toLong()) {
                // For example, a header of 5,000,000 bytes with only 4,800,000 received deletes
                // the file and throws.
                Log.e(TAG, "下載不完整: 預期 ${contentLength} bytes，實際 ${downloadedBytes} bytes")
                tempFile.delete()
                throw Exception("APK 下載失敗，請稍後再試")
            }
            
            // 確保檔案存在且不為空
            if (!tempFile.exists() || tempFile.length() == 0L) {
                // Catches an empty body when the server gave no length, since the check above is
                // then skipped.
                throw Exception("APK 下載失敗，請稍後再試")
            }
            
            Log.d(TAG, "APK 下載完成: ${tempFile.absolutePath}, 大小: ${tempFile.length()} bytes")
            
            // The last expression becomes the result of withContext.
            tempFile
        } finally {
            // Runs on success and on every exception thrown above.
            connection.disconnect()
        }
    }
    
    /**
     * 安裝 APK
     * @param context 應用程式上下文
     * @param apkFile APK 檔案
     */
    private fun installApk(context: Context, apkFile: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK lets the installer start even when context is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the external files directory, or this call throws, and the exception is wrapped
            // below.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
            Log.d(TAG, "啟動 APK 安裝介面")
        } catch (e: Exception) {
            Log.e(TAG, "安裝 APK 失敗", e)
            // The original exception is kept as the cause behind a user-facing message.
            throw Exception("APK 安裝失敗，請稍後再試", e)
        }
    }
}
