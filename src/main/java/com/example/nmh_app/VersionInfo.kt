package com.example.nmh_app

/**
 * 版本資訊（APK 與 WebView 資源共用）
 *
 * @param version 版本號
 * @param downloadUrl 下載位址
 */
data class VersionInfo(
    val version: String,
    val downloadUrl: String
)
