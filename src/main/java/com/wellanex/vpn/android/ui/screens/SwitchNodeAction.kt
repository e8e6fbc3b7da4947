/*
 * Handles node selection from the UI. It resolves the requested key against the current node list
 * and stores the result in state and in AppPrefs. It then writes a VPN status message naming the
 * chosen node and calls syncLocalState so the shared Compose states pick up the saved values.
 * Unlike the mode switch, it updates the VPN state even when connected and keeps the CONNECTED
 * status.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.NodeSnapshot
import com.wellanex.vpn.android.data.ProfileSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import com.wellanex.vpn.android.data.VpnStatus

internal class SwitchNodeAction(
    private val nodes: SnapshotStateList<NodeSnapshot>,
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val vpnRuntimeState: MutableState<VpnRuntimeSnapshot>,
    private val selectedNodeKeyState: MutableState<String>,
    private val profileState: MutableState<ProfileSnapshot?>,
    private val modeState: MutableState<String>,
    private val routeState: MutableState<Route>,
) : (String) -> Unit {
    override fun invoke(nextNodeKey: String) {
        // Ignore node switches while loading or while a connection change is in progress.
        if (loadingState.value ||
            vpnRuntimeState.value.status == VpnStatus.CONNECTING ||
            vpnRuntimeState.value.status == VpnStatus.DISCONNECTING
        ) {
            return
        }
        selectedNodeKeyState.value = resolveSelectedNodeKey(nodes.toList(), nextNodeKey)
        AppPrefs.saveSelectedNodeKey(
            context,
            resolveStoredSelectedNodeKey(nodes.toList(), selectedNodeKeyState.value).ifBlank { null },
        )
        val targetNode = currentNode(nodes, selectedNodeKeyState)
        // If currentNode finds no match, the message uses a default node label instead.
        val targetDisplayName = targetNode?.displayName ?: "默认节点"
        // When connected, the status stays CONNECTED and the message says the change takes effect
        // after reconnecting. Otherwise the status becomes READY.
        AppPrefs.updateVpnState(
            context = context,
            connected = vpnRuntimeState.value.status == VpnStatus.CONNECTED,
            status = if (vpnRuntimeState.value.status == VpnStatus.CONNECTED) VpnStatus.CONNECTED else VpnStatus.READY,
            message = if (vpnRuntimeState.value.status == VpnStatus.CONNECTED) {
                "已切换到 $targetDisplayName，重连后生效。"
            } else {
                "已切换到 $targetDisplayName。"
            },
        )
        syncLocalState(
            context = context,
            profileState = profileState,
            vpnRuntimeState = vpnRuntimeState,
            modeState = modeState,
            routeState = routeState,
        )
    }
}
