/*
 * Handler for a user-triggered update check. It holds the installed version and the release UI
 * states, and on invoke runs refreshReleaseInfo inside launchUi on the host activity. The error
 * and loading states go only to launchUi, while the version, notice, checking flag, release data,
 * prompted version and dialog states are forwarded unchanged to refreshReleaseInfo.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.ReleaseCenterSnapshot
import com.wellanex.vpn.android.data.ReleaseInfoSnapshot

internal class ReleaseCheckAction(
    private val packageVersionName: String,
    private val packageVersionCode: Long,
    private val releaseChecking: MutableState<Boolean>,
    private val releaseNotice: MutableState<String>,
    private val api: BackendApi,
    private val releaseCenter: MutableState<ReleaseCenterSnapshot>,
    private val releaseInfo: MutableState<ReleaseInfoSnapshot?>,
    private val promptedReleaseVersion: MutableState<String>,
    private val releaseDialogState: MutableState<ReleaseDialogState>,
    private val hostActivity: ComponentActivity,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        hostActivity.launchUi(error, loading) {
            // The flags mark this run as user-initiated, with errors shown and quiet output when
            // already up to date; their handling lives in refreshReleaseInfo.
            refreshReleaseInfo(
                packageVersionName,
                packageVersionCode,
                releaseChecking,
                releaseNotice,
                api,
                releaseCenter,
                releaseInfo,
                promptedReleaseVersion,
                releaseDialogState,
                showError = true,
                silentWhenUpToDate = true,
                userInitiated = true,
            )
        }
    }
}
