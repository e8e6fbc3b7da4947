/*
 * Pairs a JSON request body with its DiagnosticUploadStats.
 */
package com.wellanex.vpn.android.data

import org.json.JSONObject

internal data class PreparedDiagnosticUpload(
    val body: JSONObject,
    val stats: DiagnosticUploadStats
)
