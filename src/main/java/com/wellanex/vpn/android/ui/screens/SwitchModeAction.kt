/*
 * Handles a mode change requested from the UI by updating the mode state and saving it through
 * AppPrefs. When no VPN connection is up, it also records a READY status with a message for that
 * mode. It then calls syncLocalState to refresh the profile, runtime, mode and route states from
 * what was saved.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.ProfileSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import com.wellanex.vpn.android.data.VpnStatus

internal class SwitchModeAction(
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val vpnRuntimeState: MutableState<VpnRuntimeSnapshot>,
    private val modeState: MutableState<String>,
    private val profileState: MutableState<ProfileSnapshot?>,
    private val routeState: MutableState<Route>,
) : (String) -> Unit {
    override fun invoke(nextMode: String) {
        // The request is dropped while loading or during CONNECTING or DISCONNECTING, so a mode
        // change cannot overlap a connection transition.
        if (loadingState.value ||
            vpnRuntimeState.value.status == VpnStatus.CONNECTING ||
            vpnRuntimeState.value.status == VpnStatus.DISCONNECTING
        ) {
            return
        }
        modeState.value = nextMode
        AppPrefs.saveMode(context, nextMode)
        // While CONNECTED, the mode is saved but the VPN state is left unchanged. Any mode other
        // than SMART gets the global-mode message.
        if (vpnRuntimeState.value.status != VpnStatus.CONNECTED) {
            AppPrefs.updateVpnState(
                context = context,
                connected = false,
                status = VpnStatus.READY,
                message = if (nextMode == "SMART") {
                    "已切换到智能模式。"
                } else {
                    "已切换到全局模式。"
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
}
