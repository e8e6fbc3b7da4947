/*
 * Performs one complete refresh pass and reports its outcome through Compose state. It first loads
 * public content, then checks for a new release, then reloads the account's remote state. After
 * that it saves the resulting VPN status to AppPrefs and syncs local state from the freshly loaded
 * profile and runtime values. The whole pass runs in one runCatching block, so a failure at any
 * step leaves the remaining steps unrun and turns into a user-facing error message. The loading
 * flag is cleared on both success and failure.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.wellanex.vpn.android.data.AnnouncementSnapshot
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.DeviceSnapshot
import com.wellanex.vpn.android.data.FeedbackSnapshot
import com.wellanex.vpn.android.data.NodeSnapshot
import com.wellanex.vpn.android.data.ProfileSnapshot
import com.wellanex.vpn.android.data.RechargeOrderSnapshot
import com.wellanex.vpn.android.data.ReleaseCenterSnapshot
import com.wellanex.vpn.android.data.ReleaseInfoSnapshot
import com.wellanex.vpn.android.data.StartupPopupSnapshot
import com.wellanex.vpn.android.data.SupportContactSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot

internal suspend fun refreshWork(
    context: Context,
    announcements: SnapshotStateList<AnnouncementSnapshot>,
    api: BackendApi,
    supportContact: MutableState<SupportContactSnapshot>,
    releaseCenter: MutableState<ReleaseCenterSnapshot>,
    startupPopup: MutableState<StartupPopupSnapshot>,
    dismissedStartupPopupKey: MutableState<String>,
    showStartupPopupDialog: MutableState<Boolean>,
    packageVersionName: String,
    packageVersionCode: Long,
    releaseChecking: MutableState<Boolean>,
    releaseNotice: MutableState<String>,
    releaseInfo: MutableState<ReleaseInfoSnapshot?>,
    promptedReleaseVersion: MutableState<String>,
    releaseDialogState: MutableState<ReleaseDialogState>,
    devices: SnapshotStateList<DeviceSnapshot>,
    nodes: SnapshotStateList<NodeSnapshot>,
    feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    selectedNodeKey: MutableState<String>,
    profile: MutableState<ProfileSnapshot?>,
    vpnRuntime: MutableState<VpnRuntimeSnapshot>,
    mode: MutableState<String>,
    route: MutableState<Route>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // Earlier stages are not rolled back when a later one throws. For example, if
    // refreshRemoteState fails, the announcements and release data already written stay in place,
    // while the Prefs save and the local sync are skipped.
    runCatching {
        refreshPublicContent(
            announcements = announcements,
            api = api,
            supportContact = supportContact,
            releaseCenter = releaseCenter,
            startupPopup = startupPopup,
            dismissedStartupPopupKey = dismissedStartupPopupKey,
            showStartupPopupDialog = showStartupPopupDialog,
        )
        // The release check runs after refreshPublicContent, which was given the same
        // releaseCenter state. Any change that stage makes to releaseCenter is therefore visible
        // here.
        refreshReleaseInfo(
            packageVersionName = packageVersionName,
            packageVersionCode = packageVersionCode,
            releaseChecking = releaseChecking,
            releaseNotice = releaseNotice,
            api = api,
            releaseCenter = releaseCenter,
            releaseInfo = releaseInfo,
            promptedReleaseVersion = promptedReleaseVersion,
            releaseDialogState = releaseDialogState,
            showError = true,
            silentWhenUpToDate = false,
        )
        refreshRemoteState(
            context = context,
            devices = devices,
            nodes = nodes,
            feedbackItems = feedbackItems,
            rechargeOrders = rechargeOrders,
            selectedNodeKey = selectedNodeKey,
            profile = profile,
            vpnRuntime = vpnRuntime,
            mode = mode,
            route = route,
            api = api,
        )
        // vpnRuntime is read only after refreshRemoteState, which was given the same state. The
        // saved connected flag and status therefore reflect whatever that stage left, and the
        // stored message says that the data has been refreshed.
        AppPrefs.updateVpnState(context, vpnRuntime.value.connected, vpnRuntime.value.status, "数据已刷新。")
        // The local sync runs last, so it works from the profile, runtime, mode and route values
        // set by the stages above.
        syncLocalState(context, profile, vpnRuntime, mode, route)
    }.onFailure { throwable ->
        error.value = throwable.message ?: "刷新数据失败，请稍后重试。"
    }
    // This line sits outside runCatching, so it runs on both the success and the failure path, and
    // loading never stays true after a pass ends normally or with a caught throwable.
    loading.value = false
}
