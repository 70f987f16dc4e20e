/*
 * Undoes a one-character shuffle on Base64 text and decodes it, and also offers plain Base64
 * encoding, all through java.util.Base64 and UTF-8 text. Each String overload forwards to the
 * ByteArray overload, and every failure is logged and answered with the input text instead of an
 * exception.
 */
package com.example.nmh_app

import android.util.Log
import java.util.Base64

/**
 * MHDecoder - Base64 編碼/解碼
 */
object MHDecoder {
    private const val TAG = "MHDecoder"
    
    /**
     * 解密字節數組（重新排列字符並 Base64 解碼）
     * 
     * @param src 加密的字節數組
     * @return 解密後的字符串
     * 
     * 算法說明：
     * 1. 計算 '=' 字符的數量
     * 2. 取出索引為 (length - 1 - equalCount) 的字符
     * 3. 將該字符刪除並移到開頭
     * 4. 對新的字符串進行 Base64 解碼
     */
    fun decrypt(src: ByteArray): String {
        return try {
            // 將字節數組轉換為字符串
            val srcString = String(src, Charsets.UTF_8)
            
            // 計算 '=' 的數量
            var equalCount = 0
            // Every '=' in the string is counted, not only the trailing padding.
            for (char in srcString) {
                if (char == '=') {
                    equalCount++
                }
            }
            
            // 計算目標索引（length - 1 - equalCount）
            val targetIndex = srcString.length - 1 - equalCount
            
            // 檢查索引是否有效
            if (targetIndex < 0 || targetIndex >= srcString.length) {
                // Empty input, or input made only of '=', gives a negative index and is returned
                // unchanged.
                return srcString
            }
            
            // 取出目標字符
            val targetChar = srcString[targetIndex]
            
            // 創建新的字符串：將目標字符移到開頭，其餘字符順序不變
            val newString = StringBuilder(srcString)
            // 刪除目標位置的字符
            newString.deleteCharAt(targetIndex)
            // 在開頭插入目標字符
            newString.insert(0, targetChar)
            
            // Base64 解碼
            val decoder = Base64.getDecoder()
            // Example: "XYZ=" has one '=', so index 4-1-1=2 picks 'Z', and "ZXY=" is decoded. The
            // basic decoder rejects line breaks and other non-Base64 characters.
            val decodedData = decoder.decode(newString.toString().toByteArray(Charsets.UTF_8))
            
            // 轉換為字符串
            String(decodedData, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Base64 解密失敗", e)
            // On failure the caller gets the original text back, which the return value alone
            // cannot tell apart from a successful decode.
            String(src, Charsets.UTF_8)
        }
    }
    
    /**
     * 解密字符串（重新排列字符並 Base64 解碼）
     */
    fun decrypt(src: String): String {
        return decrypt(src.toByteArray(Charsets.UTF_8))
    }
    
    /**
     * 編碼字符串（Base64 編碼）
     */
    fun encode(src: String): String {
        return try {
            val encoder = Base64.getEncoder()
            // No character is moved here; the output is plain padded Base64.
            val encodedData = encoder.encode(src.toByteArray(Charsets.UTF_8))
            String(encodedData, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Base64 編碼失敗", e)
            src
        }
    }
    
    /**
     * 編碼字節數組（Base64 編碼）
     */
    fun encode(src: ByteArray): String {
        return try {
            val encoder = Base64.getEncoder()
            val encodedData = encoder.encode(src)
            String(encodedData, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Base64 編碼失敗", e)
            String(src, Charsets.UTF_8)
        }
    }
}
