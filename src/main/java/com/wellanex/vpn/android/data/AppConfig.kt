/*
 * Holds fixed branding, support contacts, API and release-update defaults, plus the rule that
 * decides whether a package name gets diagnostics.
 */
package com.wellanex.vpn.android.data

object AppConfig {
    const val APP_NAME = "紫枢-星津"

    const val SUPPORT_QQ = "10000001"
    const val SUPPORT_QQ_GROUP = "10000002"
    const val SUPPORT_PROMPT = "购买会员联系方式：QQ：$SUPPORT_QQ，QQ群：$SUPPORT_QQ_GROUP"

    /**
     * Built at runtime from character codes, so it is a val rather than a const.
     */
    val DEFAULT_API_BASE_URL = fromCharCodes(
        104, 116, 116, 112, 58, 47, 47, 52, 51, 46, 49, 54, 53, 46, 49, 56, 52, 46, 55, 52, 58, 56, 55, 57, 57
    )
    const val DEFAULT_RELEASE_CHANNEL = "stable"
    const val DEFAULT_RELEASE_FEED_URL = "https://updates.example/releases/latest.json"
    const val DEFAULT_RELEASE_PAGE_URL = "https://updates.example/"

    const val DEBUG_PACKAGE_SUFFIX = ".debug"

    fun supportsDiagnostics(packageName: String): Boolean = packageName.endsWith(DEBUG_PACKAGE_SUFFIX)
}
