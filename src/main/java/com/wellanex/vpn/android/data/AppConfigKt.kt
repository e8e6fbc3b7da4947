@file:JvmName("AppConfigKt")

package com.wellanex.vpn.android.data

// Builds a string from a sequence of character codes.
internal fun fromCharCodes(vararg codes: Int): String {
    return buildString(codes.size) {
        codes.forEach { code ->
            append(code.toChar())
        }
    }
}
