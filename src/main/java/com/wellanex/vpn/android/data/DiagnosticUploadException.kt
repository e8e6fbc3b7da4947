/*
 * Private IllegalStateException subtype that carries a message and an optional cause.
 */
package com.wellanex.vpn.android.data

private class DiagnosticUploadException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
