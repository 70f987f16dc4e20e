/*
 * Keeps one shared list of API base URLs. refreshApiUrl asks each base in UpdateUrlService.urlList
 * in turn for an encrypted list and decrypts it with EncryptionUtils. The first non-empty set of
 * url fields replaces apiList. Each entry is then heartbeat-checked one at a time, and entries
 * without HTTP 200 are dropped. remoteHost serves the first entry and throws until a refresh
 * leaves the list non-empty. refreshHealthStatus re-checks later and reorders instead of dropping.
 */
package com.example.nmh_app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 從 UpdateUrlService 的 URL 清單依序取得 /api/share/apiUrl/list 的 API URL 清單。
 */
object ApiUrlService {

    private const val TAG = "ApiUrlService"
    /**
     * Concatenated as-is onto each base URL, with no separator inserted, so the query string
     * travels inside the path constant.
     */
    private const val API_URL_LIST_PATH = "/api/share/apiUrl/list?type=LEGACY_MH"
    private const val HEARTBEAT_PATH = "/api/healthCheck/heartbeat"

    /** 目前可用的 API URL 清單（第一個為主要使用的 API） */
    internal val apiList: MutableList<String> = mutableListOf()

    /**
     * 供所有 API 呼叫的基底 URL（從 apiList 第一個起，為目前可用的 API）。
     * 若 apiList 為空，拋出 IllegalStateException。
     */
    val remoteHost: String
        get() {
            if (apiList.isEmpty()) {
                throw IllegalStateException("API 清單為空，無法獲取 Remote Host。請確保已成功從線上獲取 API 清單。")
            }
            // After refreshHealthStatus this is the first entry that answered 200, if any did.
            return apiList.first()
        }

    /** 得到已從線上取得的 API 清單。未初始化或失敗時可能為空。 */
    fun getApiList(): List<String> = apiList.toList()

    /**
     * 從線上取得 URL 清單與 API 清單，並寫入 apiList。
     * 在取得 API 清單後會自動進行心跳檢查，只保留健康的 API。
     * 成功取得且健康的 API 清單後回傳 true，否則 false。
     */
    suspend fun refreshApiUrl(): Boolean = withContext(Dispatchers.IO) {
        val fetched = fetchApiList()
        if (fetched.isNullOrEmpty()) {
            Log.e(TAG, "無法從線上獲取 API URL 清單")
            return@withContext false
        }
        // The old list is cleared only after a non-empty fetch, so a failed fetch leaves the
        // previous entries in place.
        apiList.clear()
        apiList.addAll(fetched)
        Log.d(TAG, "API URL 清單已更新: $apiList")
        
        // 取得 API 清單後，立即進行心跳檢查並過濾
        filterHealthyApis()
        
        // Filtering can empty the list even though the fetch succeeded. For example, three fetched
        // URLs with none answering 200 leave apiList empty, so remoteHost throws.
        if (apiList.isEmpty()) {
            Log.e(TAG, "所有 API 都不健康，無法提供服務")
            return@withContext false
        }
        true
    }

    /**
     * 從 UpdateUrlService.urlList 依序請求，GET {url}/api/share/apiUrl/list?type=LEGACY_MH。
     * 回應為加密資料，需解密後解析為陣列，每項取 url 欄位。
     */
    private suspend fun fetchApiList(): List<String>? = withContext(Dispatchers.IO) {
        // Bases are tried in order, and the first one yielding at least one url wins; later bases
        // are not contacted.
        for (baseUrl in UpdateUrlService.urlList) {
            try {
                val endpoint = "$baseUrl$API_URL_LIST_PATH"
                Log.d(TAG, "嘗試從 $endpoint 獲取 API URL 清單")
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Encryption-Version", "1.0")
                try {
                    val status = connection.responseCode
                    if (status != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "從 $baseUrl 獲取清單失敗，HTTP 響應碼: $status")
                        // continue still runs the finally block below, so the connection is
                        // disconnected before the next base is tried.
                        continue
                    }
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val decrypted = EncryptionUtils.decryptResponseData(body)
                    val dataArray = JSONArray(decrypted)
                    val urls = mutableListOf<String>()
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // Entries with a missing or empty url are skipped. A non-object element
                        // makes getJSONObject throw, which moves on to the next base.
                        val url = item.optString("url", "")
                        if (url.isNotEmpty()) {
                            urls.add(url)
                        }
                    }
                    // If every entry lacked a url, this base counts as a failure and the loop
                    // continues.
                    if (urls.isNotEmpty()) {
                        Log.d(TAG, "成功獲取 API URL 清單: $urls")
                        return@withContext urls
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Network, HTTP body, decryption and JSON errors all end up here and only cause
                // the next base to be tried.
                Log.w(TAG, "從 $baseUrl 獲取清單失敗", e)
            }
        }
        Log.e(TAG, "所有 URL 都無法獲取 API URL 清單")
        // refreshApiUrl treats null and an empty list alike as failure.
        null
    }

    /**
     * Health Check: 驗證 API 是否健康
     * GET {apiUrl}/api/healthCheck/heartbeat
     * 返回 true 表示健康，false 表示不健康
     */
    private suspend fun checkHeartbeat(apiUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val endpoint = "$apiUrl$HEARTBEAT_PATH"
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            // Checks run sequentially with up to 5 s to connect plus 5 s to read. Three
            // unreachable APIs can therefore delay the caller by roughly 30 s.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            
            try {
                val status = connection.responseCode
                // Only exactly 200 counts as healthy; any other status is treated as unhealthy.
                val isHealthy = status == HttpURLConnection.HTTP_OK
                Log.d(TAG, "心跳檢查 $apiUrl: ${if (isHealthy) "健康" else "不健康"} (HTTP $status)")
                isHealthy
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "心跳檢查 $apiUrl 失敗", e)
            false
        }
    }

    /**
     * 對 apiList 中的所有 API 進行 Health Check，並過濾出健康的 API
     * 健康的 API 會保留在 apiList 中，不健康的會被移除
     */
    private suspend fun filterHealthyApis(): Unit = withContext(Dispatchers.IO) {
        if (apiList.isEmpty()) {
            Log.w(TAG, "API 清單為空，無法檢查心跳")
            return@withContext
        }
        
        // Survivors keep their original order, so the first healthy fetched URL becomes
        // remoteHost.
        val healthyApis = mutableListOf<String>()
        
        for (apiUrl in apiList) {
            val isHealthy = checkHeartbeat(apiUrl)
            if (isHealthy) {
                healthyApis.add(apiUrl)
            }
        }
        
        // 更新 apiList 為健康的 API 清單
        apiList.clear()
        apiList.addAll(healthyApis)
        
        Log.d(TAG, "API 清單已過濾: 保留健康的 ${healthyApis.size} 個 API: $apiList")
    }
    
    /**
     * 公開方法：重新檢查所有 API 的健康狀態並重新排序
     * 健康的 API 排在前面，不健康的排在後面
     */
    suspend fun refreshHealthStatus(): Unit = withContext(Dispatchers.IO) {
        // Nothing is checked or reordered until a refresh has filled the list.
        if (apiList.isEmpty()) {
            Log.w(TAG, "API 清單為空，無法檢查心跳")
            return@withContext
        }
        
        // 檢查所有 API 的健康狀態
        val healthStatus = mutableMapOf<String, Boolean>()
        for (apiUrl in apiList) {
            healthStatus[apiUrl] = checkHeartbeat(apiUrl)
        }
        
        // 將健康的 API 排在前面，不健康的排在後面
        val healthyApis = apiList.filter { healthStatus[it] == true }
        // Every entry received a Boolean, so these two filters partition the list. For example,
        // [A, B, C] with only B healthy becomes [B, A, C].
        val unhealthyApis = apiList.filter { healthStatus[it] == false }
        
        apiList.clear()
        apiList.addAll(healthyApis)
        apiList.addAll(unhealthyApis)
        
        Log.d(TAG, "API 清單已根據健康狀態重新排序: 健康=${healthyApis.size}, 不健康=${unhealthyApis.size}")
    }
}
