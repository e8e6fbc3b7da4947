/*
 * Handles the connect button by toggling the VPN. Each tap either tears down the current tunnel or
 * connects the selected node, depending on the runtime status read at that moment. The shared
 * Compose states passed in are handed to disconnectAndSync or connectSelectedNode, which update
 * them. The loading flag serves as a lock that stops overlapping operations. After either path
 * finishes, syncLocalState refreshes the local profile, runtime, mode and route.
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

/**
 * Because it implements () -> Unit, an instance can be passed directly as a click callback; all
 * state it touches is owned by the caller.
 */
internal class ConnectClickHandler(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val nodes: SnapshotStateList<NodeSnapshot>,
    private val vpnRuntimeState: MutableState<VpnRuntimeSnapshot>,
    private val context: Context,
    private val profileState: MutableState<ProfileSnapshot?>,
    private val modeState: MutableState<String>,
    private val routeState: MutableState<Route>,
    private val api: BackendApi,
    private val devices: SnapshotStateList<DeviceSnapshot>,
    private val feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    private val rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    private val selectedNodeKeyState: MutableState<String>,
    private val hostActivity: ComponentActivity,
    private val queuePostConnectWarmup: (Long) -> Unit,
    private val connectedSinceEpochMsState: MutableState<Long?>,
    private val connectionGenerationState: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // Taps while an operation is already running are ignored, so a second disconnect or
        // connect cannot start concurrently.
        if (loadingState.value) return

        // The flag is set synchronously, before the coroutine launches, so even a rapid double tap
        // sees it as true.
        loadingState.value = true
        errorState.value = ""

        hostActivity.launchUi(
            errorState = errorState,
            loadingState = loadingState
        ) {
            // The status is read once, so the branch choice is fixed even if the runtime changes
            // while the work runs.
            val currentRuntime = vpnRuntimeState.value
            // An active or transitioning tunnel is torn down; otherwise the selected node is connected.
            val shouldDisconnect = currentRuntime.status == VpnStatus.CONNECTED ||
                currentRuntime.status == VpnStatus.CONNECTING ||
                currentRuntime.status == VpnStatus.DISCONNECTING
            if (shouldDisconnect) {
                try {
                    disconnectAndSync(
                        context = context,
                        profileState = profileState,
                        vpnRuntimeState = vpnRuntimeState,
                        modeState = modeState,
                        routeState = routeState,
                        api = api,
                        devices = devices,
                        nodes = nodes,
                        feedbackItems = feedbackItems,
                        rechargeOrders = rechargeOrders,
                        selectedNodeKeyState = selectedNodeKeyState
                    )
                } catch (error: Throwable) {
                    // Any Throwable is caught, and its message is shown, or a fixed fallback if it
                    // has none; the connect branch is then skipped via the return below.
                    errorState.value = error.message ?: "断开连接失败，请稍后重试。"
                } finally {
                    // Loading is cleared whether or not the disconnect threw, so the button
                    // becomes usable again.
                    loadingState.value = false
                }
                // Runs even after a failed disconnect, so local state reflects whatever the tunnel
                // actually ended up as.
                syncLocalState(context, profileState, vpnRuntimeState, modeState, routeState)
                return@launchUi
            }
            // A copy is taken so node key resolution works on a stable list rather than the live
            // observable one.
            val currentCatalog = nodes.toList()
            val targetNodeKey = resolveSelectedNodeKey(currentCatalog, selectedNodeKeyState.value)
            val currentMode = modeState.value
            connectSelectedNode(
                context = context,
                profileState = profileState,
                vpnRuntimeState = vpnRuntimeState,
                modeState = modeState,
                routeState = routeState,
                hostActivity = hostActivity,
                errorState = errorState,
                nodes = nodes,
                api = api,
                selectedNodeKeyState = selectedNodeKeyState,
                queuePostConnectWarmup = queuePostConnectWarmup,
                devices = devices,
                feedbackItems = feedbackItems,
                rechargeOrders = rechargeOrders,
                connectedSinceEpochMsState = connectedSinceEpochMsState,
                connectionGenerationState = connectionGenerationState,
                mode = currentMode,
                selectedNodeKey = targetNodeKey
            )
            // Reached only if connectSelectedNode returns normally; a thrown exception skips this
            // and goes to launchUi, which was given the same loading and error states.
            loadingState.value = false
            syncLocalState(context, profileState, vpnRuntimeState, modeState, routeState)
        }
    }

}
