/*
 * Validates a feedback form held in Compose state, submits it with the stored login token and then
 * reloads remote and local app state. Invoking the action checks the title, then the content, and
 * launches one coroutine on the host activity. Any thrown error ends up as a message in the error
 * state.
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

/**
 * Implements a no-argument function type, so it can be passed wherever a plain callback is
 * expected.
 */
internal class FeedbackSubmitAction(
    private val feedbackTitleState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val feedbackContentState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val context: Context,
    private val api: BackendApi,
    private val devices: SnapshotStateList<DeviceSnapshot>,
    private val nodes: SnapshotStateList<NodeSnapshot>,
    private val feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    private val rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    private val selectedNodeKeyState: MutableState<String>,
    private val profileState: MutableState<ProfileSnapshot?>,
    private val vpnRuntimeState: MutableState<VpnRuntimeSnapshot>,
    private val modeState: MutableState<String>,
    private val routeState: MutableState<Route>,
    private val hostActivity: ComponentActivity,
) : () -> Unit {
    override fun invoke() {
        // The title is checked before the content, so a blank title hides any content error.
        if (feedbackTitleState.value.isBlank()) {
            errorState.value = "请输入反馈标题。"
            return
        }
        if (feedbackContentState.value.isBlank()) {
            errorState.value = "请输入反馈内容。"
            return
        }
        // The old error is cleared only after validation passes.
        loadingState.value = true
        errorState.value = ""
        hostActivity.launchUi(errorState, loadingState) {
            try {
                // A missing token throws, and the catch below shows its message.
                val token = AppPrefs.getToken(context) ?: throw IllegalStateException("请先登录。")
                withContext(Dispatchers.IO) { submitFeedback(api, token, feedbackTitleState, feedbackContentState) }
                // The fields are cleared only after the submit returns without throwing.
                feedbackTitleState.value = ""
                feedbackContentState.value = ""
                refreshRemoteState(context, devices, nodes, feedbackItems, rechargeOrders, selectedNodeKeyState, profileState, vpnRuntimeState, modeState, routeState, api)
                AppPrefs.updateVpnState(context, connected = false, status = VpnStatus.READY, message = "反馈已提交，管理员处理后会在记录中回复。")
                syncLocalState(context, profileState, vpnRuntimeState, modeState, routeState)
            } catch (e: Throwable) {
                // Errors without a message fall back to a generic text.
                errorState.value = e.message ?: "反馈提交失败，请稍后重试。"
            }
            // Runs after both success and a caught failure.
            loadingState.value = false
        }
    }
}
