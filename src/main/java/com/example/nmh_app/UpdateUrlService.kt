/*
 * Keeps an in-memory list of base URLs for fetching the update URL list, and stores that list as a
 * JSON array of strings in the app's files directory. initialize loads the saved file. If the file
 * is missing or unreadable, the list falls back to the single initial base URL. refreshUrlList
 * asks fetchUrlListFromRemote to try each current base in turn. On a non-empty result it replaces
 * the list and saves it. clearLocalUrlList deletes the file and resets the list. Call initialize
 * before refreshing, because the fetch walks the in-memory list, which stays empty until it is
 * loaded.
 */
package com.example.nmh_app

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object UpdateUrlService {
    private const val TAG = "UpdateUrlService"
    private const val INITIAL_API_BASE_URL = "http://203.0.113.10:8028"
    private const val UPDATE_URL_LIST_PATH = "/api/share/apiUrl/list?type=UPDATE"
    private const val UPDATE_URL_LIST_FILE = "update_url_list.json"

    /**
     * Shared by every method here; each reset path leaves exactly one entry, the initial base URL.
     */
    private val mutableUrlList = mutableListOf<String>()
    /**
     * toList returns a snapshot, so callers never see later replacements.
     */
    val urlList: List<String> get() = mutableUrlList.toList() // 只讀

    fun initialize(context: Context) {
        loadUrlList(context)
    }

    private fun loadUrlList(context: Context) {
        try {
            val file = File(context.filesDir, UPDATE_URL_LIST_FILE)
            // If the JSON is malformed or an element is not a string, the catch below resets to
            // the initial URL; a saved empty array leaves the list empty.
            if (file.exists()) {
                val json = file.readText()
                val jsonArray = JSONArray(json)
                mutableUrlList.clear()
                for (i in 0 until jsonArray.length()) {
                    mutableUrlList.add(jsonArray.getString(i))
                }
                Log.d(TAG, "載入更新 URL 清單成功: $mutableUrlList")
            } else {
                mutableUrlList.clear()
                mutableUrlList.add(INITIAL_API_BASE_URL)
                Log.d(TAG, "使用初始更新 URL: $INITIAL_API_BASE_URL")
            }
        } catch (e: Exception) {
            Log.e(TAG, "載入更新 URL 清單失敗", e)
            mutableUrlList.clear()
            mutableUrlList.add(INITIAL_API_BASE_URL)
        }
    }

    /**
     * Failures are only logged, so callers cannot tell whether the file was written.
     */
    internal suspend fun saveUrlList(context: Context, urls: List<String>) = withContext(Dispatchers.IO) {
        try {
            val file = File(context.filesDir, UPDATE_URL_LIST_FILE)
            val jsonArray = JSONArray(urls)
            file.writeText(jsonArray.toString())
            Log.d(TAG, "儲存更新 URL 清單成功: $urls")
        } catch (e: Exception) {
            Log.e(TAG, "儲存更新 URL 清單失敗", e)
        }
    }

    // 清除本地 URL 列表
    suspend fun clearLocalUrlList(context: Context) = withContext(Dispatchers.IO) {
        try {
            val file = File(context.filesDir, UPDATE_URL_LIST_FILE)
            // The result of delete is not checked; the in-memory reset below runs either way.
            if (file.exists()) {
                file.delete()
                Log.d(TAG, "清除本地 URL 清單成功")
            } else {
                Log.d(TAG, "本地 URL 清單文件不存在，無需清除")
            }
            mutableUrlList.clear()
            mutableUrlList.add(INITIAL_API_BASE_URL) // 重置為初始值
            Log.d(TAG, "重置為初始更新 URL: $INITIAL_API_BASE_URL")
        } catch (e: Exception) {
            Log.e(TAG, "清除本地 URL 清單失敗", e)
        }
    }

    suspend fun refreshUrlList(context: Context): Boolean = withContext(Dispatchers.IO) {
        val newUrls = fetchUrlListFromRemote()
        // Null means no base gave HTTP 200; empty means a base answered with no usable entries; in
        // both cases the current list and file stay as they are.
        if (newUrls.isNullOrEmpty()) {
            Log.w(TAG, "無法獲取新的更新 URL 清單，使用現有清單")
            return@withContext false
        }
        mutableUrlList.clear()
        mutableUrlList.addAll(newUrls)
        // Saving here means the next initialize loads this same list.
        saveUrlList(context, mutableUrlList)
        Log.d(TAG, "更新 URL 清單已更新: $mutableUrlList")
        true
    }

    internal suspend fun fetchUrlListFromRemote(): List<String>? = withContext(Dispatchers.IO) {
        // Bases are tried in list order and the first HTTP 200 wins; e.g. with [A, B], if A times
        // out, B is tried, so one base can cost up to 10 s connect plus 10 s read.
        for (baseUrl in mutableUrlList) {
            try {
                val url = URL("$baseUrl$UPDATE_URL_LIST_PATH")
                Log.d(TAG, "嘗試從 $url 獲取更新 URL 清單")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Encryption-Version", "1.0")
                }
                try {
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val encryptedResponse = connection.inputStream.bufferedReader().use { it.readText() }
                        val decryptedResponse = EncryptionUtils.decryptResponseData(encryptedResponse)
                        val jsonArray = JSONArray(decryptedResponse)
                        val urlList = mutableListOf<String>()
                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(i)
                            // Entries without a non-empty "url" are dropped; a 200 whose entries
                            // are all dropped still returns an empty list and stops trying later
                            // bases.
                            val updateUrl = item.optString("url", "")
                            if (updateUrl.isNotEmpty()) {
                                urlList.add(updateUrl)
                            }
                        }
                        Log.d(TAG, "成功獲取更新 URL 清單: $urlList")
                        // The finally block still disconnects before this value leaves
                        // withContext.
                        return@withContext urlList
                    } else {
                        Log.w(TAG, "從 $baseUrl 獲取清單失敗，HTTP 響應碼: $responseCode")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "從 $baseUrl 獲取清單失敗", e)
            }
        }
        null
    }
}
