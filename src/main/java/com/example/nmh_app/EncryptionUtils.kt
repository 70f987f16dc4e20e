package com.example.nmh_app

import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * AES 加密/解密工具類
 * 
 * 用於解密 API 回應中的 data 字段
 */
object EncryptionUtils {
    private const val TAG = "EncryptionUtils"
    
    // 加密密鑰
    private const val ENCRYPTION_KEY = "CHANGE_ME_16BYTE"
    
    // AES/CBC/PKCS7 算法
    // 注意：Android 的 javax.crypto 使用 "PKCS5Padding"，但它等同於 PKCS7
    private const val ALGORITHM = "AES/CBC/PKCS5Padding"

    /**
     * 解密字節數組
     * 
     * @param encryptedData 加密的字節數組（從 Base64 解碼後的數據）
     * @return 解密後的字節數組
     * @throws Exception 解密失敗時拋出異常
     */
    fun decrypt(encryptedData: ByteArray): ByteArray {
        return try {
            // 創建密鑰規範
            val keyBytes = ENCRYPTION_KEY.toByteArray(Charsets.UTF_8)
            val keySpec = SecretKeySpec(keyBytes, "AES")

            // 創建 Cipher 實例
            val cipher = Cipher.getInstance(ALGORITHM)

            // 向量（IV）- 使用全零
            val iv = ByteArray(16) { 0 }
            val ivSpec = IvParameterSpec(iv)

            // 初始化解密模式
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            // 執行解密
            cipher.doFinal(encryptedData)
        } catch (e: Exception) {
            Log.e(TAG, "解密失敗", e)
            throw RuntimeException("解密失敗", e)
        }
    }

    /**
     * 解密 API 回應中的 data 字段
     * 
     * 1. Base64 解碼
     * 2. AES 解密
     * 3. 轉換為 UTF-8 字串
     * 
     * @param responseContent API 回應的完整 JSON 字串
     * @return 解密後的字串
     * @throws Exception 解密失敗時拋出異常
     */
    @Throws(Exception::class)
    fun decryptResponseData(responseContent: String): String {
        return try {
            // 解析 JSON 並提取 data 字段
            val jsonObject = JSONObject(responseContent)
            val dataString = jsonObject.optString("data", "")
            
            if (dataString.isEmpty()) {
                throw Exception("響應中沒有 data 字段")
            }

            // 步驟 1: Base64 解碼
            val decodedData = Base64.decode(dataString, Base64.DEFAULT)

            // 步驟 2: AES 解密
            val decryptedData = decrypt(decodedData)

            // 步驟 3: 轉換為字串
            val result = String(decryptedData, Charsets.UTF_8)
            
            Log.d(TAG, "解密成功，內容長度: ${result.length}, 解密後的內容: $result")
            
            result
        } catch (e: Exception) {
            Log.e(TAG, "解密響應數據失敗", e)
            throw Exception("解密響應數據失敗", e)
        }
    }
}
