/*
 * No-argument callback that opens the announcement dialog by setting the shared visibility flag to
 * true.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAnnouncementDialogAction(
    private val showAnnouncementDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAnnouncementDialogState.value = true
    }
}
