/*
 * Starts a full app data refresh from a plain callback. The class captures every piece of Compose
 * state the refresh writes, along with the backend client, package version and host activity. When
 * invoked, it marks the screen as loading and clears the old error. It then passes the suspend
 * function refreshWork to hostActivity.launchUi, so the launcher returns at once while the refresh
 * runs asynchronously. Because the class implements () -> Unit, an instance can be passed anywhere
 * a no-argument lambda such as a button or pull-to-refresh handler is expected.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.wellanex.vpn.android.data.AnnouncementSnapshot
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

/**
 * Apart from hostActivity, loading and error, which invoke reads or writes directly, each
 * constructor value is only held so it can be forwarded unchanged, by the same name, to
 * refreshWork. A new state holder added to the refresh must therefore be added both here and to
 * refreshWork's parameters.
 */
internal class VpnClientAppRefreshLauncher(
    private val context: Context,
    private val announcements: SnapshotStateList<AnnouncementSnapshot>,
    private val api: BackendApi,
    private val supportContact: MutableState<SupportContactSnapshot>,
    private val releaseCenter: MutableState<ReleaseCenterSnapshot>,
    private val startupPopup: MutableState<StartupPopupSnapshot>,
    private val dismissedStartupPopupKey: MutableState<String>,
    private val showStartupPopupDialog: MutableState<Boolean>,
    private val packageVersionName: String,
    private val packageVersionCode: Long,
    private val releaseChecking: MutableState<Boolean>,
    private val releaseNotice: MutableState<String>,
    private val releaseInfo: MutableState<ReleaseInfoSnapshot?>,
    private val promptedReleaseVersion: MutableState<String>,
    private val releaseDialogState: MutableState<ReleaseDialogState>,
    private val devices: SnapshotStateList<DeviceSnapshot>,
    private val nodes: SnapshotStateList<NodeSnapshot>,
    private val feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    private val rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    private val selectedNodeKey: MutableState<String>,
    private val profile: MutableState<ProfileSnapshot?>,
    private val vpnRuntime: MutableState<VpnRuntimeSnapshot>,
    private val mode: MutableState<String>,
    private val route: MutableState<Route>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val hostActivity: ComponentActivity,
) : () -> Unit {
    // Each call starts an independent refresh. Nothing here checks whether a previous refresh is
    // still running, so two quick calls can run two refreshWork bodies that write the same state.
    override fun invoke() {
        // The flags are set synchronously, before the coroutine is launched, so the UI can show
        // progress and drop a stale message at once. For example, text left from an earlier failed
        // refresh disappears as soon as the user triggers a new one. refreshWork sets loading back
        // to false when it ends.
        loading.value = true
        error.value = ""
        // launchUi also receives the same error and loading states that refreshWork writes itself.
        hostActivity.launchUi(error, loading) {
            refreshWork(
                context = context,
                announcements = announcements,
                api = api,
                supportContact = supportContact,
                releaseCenter = releaseCenter,
                startupPopup = startupPopup,
                dismissedStartupPopupKey = dismissedStartupPopupKey,
                showStartupPopupDialog = showStartupPopupDialog,
                packageVersionName = packageVersionName,
                packageVersionCode = packageVersionCode,
                releaseChecking = releaseChecking,
                releaseNotice = releaseNotice,
                releaseInfo = releaseInfo,
                promptedReleaseVersion = promptedReleaseVersion,
                releaseDialogState = releaseDialogState,
                devices = devices,
                nodes = nodes,
                feedbackItems = feedbackItems,
                rechargeOrders = rechargeOrders,
                selectedNodeKey = selectedNodeKey,
                profile = profile,
                vpnRuntime = vpnRuntime,
                mode = mode,
                route = route,
                error = error,
                loading = loading,
            )
        }
    }
}
