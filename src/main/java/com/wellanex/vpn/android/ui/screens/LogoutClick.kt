/*
 * Logout handler that ends the session and returns the UI to the login route. It raises the
 * loading flag, then does its work in the block passed to launchUi on the host activity. That
 * block disconnects a live or pending tunnel, wipes the stored transport, auth and token, empties
 * the shared lists and notices, and records a disconnected VPN state. It then syncs local state
 * and sets the route. A failure shows up through the error state.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.DeviceSnapshot
import com.wellanex.vpn.android.data.FeedbackSnapshot
import com.wellanex.vpn.android.data.NodeSnapshot
import com.wellanex.vpn.android.data.ProfileSnapshot
import com.wellanex.vpn.android.data.RechargeOrderSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import com.wellanex.vpn.android.data.VpnStatus

internal class LogoutClick(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val context: Context,
    private val feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    private val rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    private val nodes: SnapshotStateList<NodeSnapshot>,
    private val devices: SnapshotStateList<DeviceSnapshot>,
    private val vpnRuntime: MutableState<VpnRuntimeSnapshot>,
    private val profile: MutableState<ProfileSnapshot?>,
    private val mode: MutableState<String>,
    private val route: MutableState<Route>,
    private val api: BackendApi,
    private val selectedNodeKey: MutableState<String>,
    private val purchaseNotice: MutableState<String>,
    private val hostActivity: ComponentActivity,
) : () -> Unit {
    override fun invoke() {
        // Loading is raised before the launch and cleared at the end of the launched block, so the
        // flag covers the whole async logout; the error is reset so an old message does not
        // linger.
        loading.value = true
        error.value = ""
        hostActivity.launchUi(error, loading) {
            runCatching {
                // Tear down an active or pending tunnel before wiping the session.
                val status = vpnRuntime.value.status
                // Any other status skips the disconnect and goes straight to clearing storage.
                if (status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING || status == VpnStatus.DISCONNECTING) {
                    disconnectAndSync(context, profile, vpnRuntime, mode, route, api, devices, nodes, feedbackItems, rechargeOrders, selectedNodeKey)
                }
                // Stored transport, auth and token data are wiped first, then the in-memory lists,
                // selection and notice bound to the UI.
                AppPrefs.clearTransport(context)
                AppPrefs.clearAuth(context)
                AppPrefs.saveToken(context, null)
                feedbackItems.clear()
                rechargeOrders.clear()
                nodes.clear()
                selectedNodeKey.value = ""
                devices.clear()
                purchaseNotice.value = ""
                // syncLocalState gets the profile, runtime, mode and route states; the route is
                // set to LOGIN after it, so that value replaces whatever the sync assigned.
                AppPrefs.updateVpnState(context, false, VpnStatus.DISCONNECTED, "已退出登录。")
                syncLocalState(context, profile, vpnRuntime, mode, route)
                route.value = Route.LOGIN
            }.onFailure {
                // An exception from any step above lands here and skips the steps after it; a null
                // message falls back to the fixed logout-failure text.
                error.value = it.message ?: "退出登录失败，请稍后重试。"
            }
            // This runs after both success and failure, because runCatching absorbs the exception.
            loading.value = false
        }
    }
}
