/*
 * Restarts an active VPN connection on the chosen node as a no-argument callback. It fixes the
 * target node key first, then tears the tunnel down with disconnectAndSync and connects again
 * through connectSelectedNode using the current mode. The shared loading state keeps runs from
 * overlapping: it is set before the UI coroutine starts and cleared after the attempt, whether it
 * succeeds or fails. Any failure ends up as text in the error state, and syncLocalState then
 * refreshes profile, runtime, mode and route.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.DeviceSnapshot
import com.wellanex.vpn.android.data.FeedbackSnapshot
import com.wellanex.vpn.android.data.NodeSnapshot
import com.wellanex.vpn.android.data.ProfileSnapshot
import com.wellanex.vpn.android.data.RechargeOrderSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import com.wellanex.vpn.android.data.VpnStatus

// Reconnects to the selected node, only while a connection is up and nothing else is loading.
internal class ConnectedReconnectAction(
    private val loading: MutableState<Boolean>,
    private val vpnRuntime: MutableState<VpnRuntimeSnapshot>,
    private val error: MutableState<String>,
    private val nodes: SnapshotStateList<NodeSnapshot>,
    private val selectedNodeKey: MutableState<String>,
    private val context: Context,
    private val profile: MutableState<ProfileSnapshot?>,
    private val mode: MutableState<String>,
    private val route: MutableState<Route>,
    private val api: BackendApi,
    private val devices: SnapshotStateList<DeviceSnapshot>,
    private val feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    private val rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    private val hostActivity: ComponentActivity,
    private val queuePostConnectWarmup: (Long) -> Unit,
    private val connectedSinceEpochMs: MutableState<Long?>,
    private val connectionGeneration: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // A second tap while a run is in flight, or a tap while not CONNECTED, does nothing.
        if (loading.value || vpnRuntime.value.status != VpnStatus.CONNECTED) return
        loading.value = true
        // Clearing the error here keeps an earlier message from showing alongside the new attempt.
        error.value = ""
        hostActivity.launchUi(error, loading) {
            runCatching {
                // The key is resolved from a copy of the node list before disconnectAndSync, which
                // receives the same nodes list and selectedNodeKey state, so the reconnect targets
                // the node chosen at tap time.
                val targetNodeKey = resolveSelectedNodeKey(nodes.toList(), selectedNodeKey.value)
                disconnectAndSync(context, profile, vpnRuntime, mode, route, api, devices, nodes, feedbackItems, rechargeOrders, selectedNodeKey)
                // mode.value is read here, after the disconnect has finished.
                connectSelectedNode(context, profile, vpnRuntime, mode, route, hostActivity, error, nodes, api, selectedNodeKey, queuePostConnectWarmup, devices, feedbackItems, rechargeOrders, connectedSinceEpochMs, connectionGeneration, mode.value, targetNodeKey)
            }.onFailure { failure ->
                error.value = failure.message ?: "重新连接失败，请稍后重试。"
            }
            // This runs after runCatching on both success and failure, so the guard at the top
            // never stays set.
            loading.value = false
            // Refreshes local state even when the reconnect failed, so the screen reflects
            // whatever runtime state was left.
            syncLocalState(context, profile, vpnRuntime, mode, route)
        }
    }
}
