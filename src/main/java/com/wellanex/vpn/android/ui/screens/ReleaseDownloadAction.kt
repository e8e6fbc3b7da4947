/*
 * Download button handler that reads the current release info when clicked and hands its android
 * entry, plus the notice, progress flag, both download-id states, dialog state and error state, to
 * enqueueReleaseDownload.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellanex.vpn.android.data.ReleaseInfoSnapshot

internal class ReleaseDownloadAction(
    private val releaseInfo: MutableState<ReleaseInfoSnapshot?>,
    private val releaseNotice: MutableState<String>,
    private val downloadingRelease: MutableState<Boolean>,
    private val context: Context,
    private val activeReleaseDownloadId: MutableState<Long>,
    private val completedReleaseDownloadId: MutableState<Long>,
    private val releaseDialogState: MutableState<ReleaseDialogState>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // releaseInfo is read on each invoke rather than at construction, so a later refresh is
        // picked up; with no release info loaded, null is passed on.
        enqueueReleaseDownload(
            releaseNotice,
            downloadingRelease,
            context,
            activeReleaseDownloadId,
            completedReleaseDownloadId,
            releaseDialogState,
            error,
            releaseInfo.value?.android,
        )
    }
}
