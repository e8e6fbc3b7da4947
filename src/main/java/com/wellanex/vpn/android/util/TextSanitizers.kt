package com.wellanex.vpn.android.util

/**
 * Trims the text; null, empty and whitespace-only text all become null.
 */
fun String?.sanitizeNullableText(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
