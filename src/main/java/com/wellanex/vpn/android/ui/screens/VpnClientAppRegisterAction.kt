/*
 * Handles a registration request. It checks the entered username, password and confirmation, then
 * on a UI coroutine registers through the backend, stores the returned token and profile, marks
 * the VPN state READY, reloads remote state and navigates home. The class is itself a no-argument
 * function, so it can be passed directly as a click handler. The loading flag is set before
 * launching and cleared at the end of the coroutine, and error is cleared before the request and
 * later holds the message of any failure.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VpnClientAppRegisterAction(
    private val registerUsername: MutableState<String>,
    private val registerPassword: MutableState<String>,
    private val error: MutableState<String>,
    private val registerConfirmPassword: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val api: BackendApi,
    private val devices: SnapshotStateList<DeviceSnapshot>,
    private val nodes: SnapshotStateList<NodeSnapshot>,
    private val feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    private val rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    private val selectedNodeKey: MutableState<String>,
    private val profile: MutableState<ProfileSnapshot?>,
    private val vpnRuntime: MutableState<VpnRuntimeSnapshot>,
    private val mode: MutableState<String>,
    private val route: MutableState<Route>,
    private val hostActivity: ComponentActivity,
) : () -> Unit {

    override fun invoke() {
        val username = registerUsername.value
        val password = registerPassword.value
        // Blank input is checked before the mismatch, so a blank password with a blank
        // confirmation reports missing input rather than a mismatch.
        if (username.isBlank() || password.isBlank()) {
            error.value = "请输入用户名和密码。"
        } else if (password != registerConfirmPassword.value) {
            error.value = "两次输入的密码不一致。"
        } else {
            loading.value = true
            error.value = ""
            hostActivity.launchUi(error, loading) {
                // Any failure along the whole registration chain ends up in the error message.
                runCatching {
                    // registerResult reads the credentials from the same state holders; the first
                    // element of its pair is saved as the token and the second as the profile.
                    val result = withContext(Dispatchers.IO) {
                        registerResult(api, context, registerUsername, registerPassword)
                    }
                    AppPrefs.saveToken(context, result.first)
                    AppPrefs.saveProfile(context, result.second)
                    AppPrefs.updateVpnState(context, connected = false, status = VpnStatus.READY, message = "注册成功。现在可以开始连接。")
                    // This runs only after the token and profile are stored. If it throws,
                    // onFailure reports the error and route stays unchanged even though the token
                    // is already saved.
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
                    route.value = Route.HOME
                }.onFailure { throwable ->
                    error.value = throwable.message ?: "注册失败，请稍后重试。"
                }
                // Reached on both success and failure, because runCatching contains the exception.
                loading.value = false
            }
        }
    }
}
