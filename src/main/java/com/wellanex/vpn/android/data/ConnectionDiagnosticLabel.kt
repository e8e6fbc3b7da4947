/*
 * Two-valued verdict for a connection diagnostic: either GOOD or BAD.
 */
package com.wellanex.vpn.android.data

enum class ConnectionDiagnosticLabel {
    GOOD,
    BAD
}
