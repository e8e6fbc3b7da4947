package com.wellanex.vpn.android.ui.screens

import android.content.Context
import android.os.Build
import android.provider.Settings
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
import com.wellanex.vpn.android.data.StartupPopupSnapshot
import com.wellanex.vpn.android.data.SupportContactSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves stale runtime states to a final one, then loads profile, runtime and mode from AppPrefs.
 * Without a stored session the route goes to LOGIN (REGISTER stays); with one, LOGIN and REGISTER
 * give way to HOME.
 */
internal fun syncLocalState(
    context: Context,
    profileState: MutableState<ProfileSnapshot?>,
    vpnRuntimeState: MutableState<VpnRuntimeSnapshot>,
    modeState: MutableState<String>,
    routeState: MutableState<Route>,
) {
    AppPrefs.normalizeTransientVpnState(context)
    profileState.value = AppPrefs.getProfile(context)
    vpnRuntimeState.value = AppPrefs.readVpnRuntime(context)
    modeState.value = AppPrefs.getMode(context)
    val signedIn = AppPrefs.getToken(context) != null
    if (!signedIn && routeState.value != Route.REGISTER) {
        routeState.value = Route.LOGIN
    } else if (signedIn && (routeState.value == Route.LOGIN || routeState.value == Route.REGISTER)) {
        routeState.value = Route.HOME
    }
}

private class RemoteSnapshot(
    val profile: ProfileSnapshot,
    val devices: List<DeviceSnapshot>,
    val nodes: List<NodeSnapshot>,
    val feedback: List<FeedbackSnapshot>,
    val orders: List<RechargeOrderSnapshot>,
)

/**
 * With a stored session, reloads profile (saved), devices, nodes (selection resolved and saved),
 * feedback and orders off the main thread; then syncs the local state.
 */
internal suspend fun refreshRemoteState(
    context: Context,
    devices: SnapshotStateList<DeviceSnapshot>,
    nodes: SnapshotStateList<NodeSnapshot>,
    feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    selectedNodeKey: MutableState<String>,
    profile: MutableState<ProfileSnapshot?>,
    vpnRuntime: MutableState<VpnRuntimeSnapshot>,
    mode: MutableState<String>,
    route: MutableState<Route>,
    api: BackendApi,
) {
    val token = AppPrefs.getToken(context)
    if (token != null) {
        val remote = withContext(Dispatchers.IO) {
            RemoteSnapshot(api.profile(token), api.devices(token), api.nodes(token), api.feedback(token), api.orders(token))
        }
        AppPrefs.saveProfile(context, remote.profile)
        devices.replaceWith(remote.devices)
        nodes.replaceWith(remote.nodes)
        feedbackItems.replaceWith(remote.feedback)
        rechargeOrders.replaceWith(remote.orders)
        selectedNodeKey.value = resolveSelectedNodeKey(remote.nodes, AppPrefs.getSelectedNodeKey(context))
        AppPrefs.saveSelectedNodeKey(context, resolveStoredSelectedNodeKey(remote.nodes, selectedNodeKey.value).ifBlank { null })
    }
    syncLocalState(context, profile, vpnRuntime, mode, route)
}

private fun <T> SnapshotStateList<T>.replaceWith(items: List<T>) {
    clear()
    addAll(items)
}

/** The key that names one startup popup, so a dismissed popup stays dismissed until it changes. */
internal fun startupPopupKey(popup: StartupPopupSnapshot): String = "${popup.updatedAt}|${popup.title}"

/** Loads the app meta; shows the startup popup when it is enabled and not yet dismissed. */
internal suspend fun refreshPublicContent(
    announcements: SnapshotStateList<AnnouncementSnapshot>,
    api: BackendApi,
    supportContact: MutableState<SupportContactSnapshot>,
    releaseCenter: MutableState<ReleaseCenterSnapshot>,
    startupPopup: MutableState<StartupPopupSnapshot>,
    dismissedStartupPopupKey: MutableState<String>,
    showStartupPopupDialog: MutableState<Boolean>,
) {
    val meta = withContext(Dispatchers.IO) { api.appMeta() }
    announcements.replaceWith(meta.announcements)
    supportContact.value = meta.purchaseContact
    releaseCenter.value = meta.releaseCenter
    startupPopup.value = meta.startupPopup
    showStartupPopupDialog.value = meta.startupPopup.enabled &&
        startupPopupKey(meta.startupPopup) != dismissedStartupPopupKey.value
}

/** The key of the node with key, else of the default node, else of the first; blank with no nodes. */
internal fun resolveSelectedNodeKey(nodes: List<NodeSnapshot>, key: String?): String =
    (nodes.firstOrNull { it.nodeKey == key } ?: nodes.firstOrNull { it.isDefault } ?: nodes.firstOrNull())
        ?.nodeKey.orEmpty()

/** The key to store: before any node is loaded the given key is kept as it is. */
internal fun resolveStoredSelectedNodeKey(nodes: List<NodeSnapshot>, key: String?): String =
    if (nodes.isEmpty()) key.orEmpty() else resolveSelectedNodeKey(nodes, key)

internal fun currentNode(nodes: List<NodeSnapshot>, selectedNodeKeyState: MutableState<String>): NodeSnapshot? {
    val key = resolveSelectedNodeKey(nodes, selectedNodeKeyState.value)
    return nodes.firstOrNull { it.nodeKey == key }
}

internal fun androidFingerprint(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() } ?: Build.FINGERPRINT

internal fun buildDeviceName(): String =
    listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.distinct().joinToString(" ")
        .ifBlank { "安卓设备" }

internal fun displayDevicePlatform(platform: String): String = when (platform.uppercase()) {
    "ANDROID" -> "Android"
    "WINDOWS" -> "Windows"
    else -> platform
}
