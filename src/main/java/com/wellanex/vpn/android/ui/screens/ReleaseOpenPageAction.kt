/*
 * Opens the release web page through openExternalUrl, preferring the current release info's page
 * URL and otherwise using the release center's URL.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellanex.vpn.android.data.ReleaseCenterSnapshot
import com.wellanex.vpn.android.data.ReleaseInfoSnapshot

internal class ReleaseOpenPageAction(
    private val releaseInfo: MutableState<ReleaseInfoSnapshot?>,
    private val releaseCenter: MutableState<ReleaseCenterSnapshot>,
    private val error: MutableState<String>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The center URL is used when releaseInfo is null or its pageUrl is null.
        openExternalUrl(
            error,
            context,
            releaseInfo.value?.pageUrl ?: releaseCenter.value.pageUrl,
        )
    }
}
