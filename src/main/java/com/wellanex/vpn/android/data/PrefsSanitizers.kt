/*
 * Reads a string preference, defaulting to null, and passes it through sanitizeNullableText.
 */
package com.wellanex.vpn.android.data

import android.content.SharedPreferences

import com.wellanex.vpn.android.util.sanitizeNullableText

fun SharedPreferences.getSanitizedNullableString(key: String): String? =
    getString(key, null).sanitizeNullableText()
