/*
 * Submits a recharge order from the purchase form state, then reloads the remote state shared with
 * the screen. On invoke it guards against re-entry with the loading flag, clears the error and
 * notice, and runs the work through launchUi on the host activity. That work reads the stored
 * token, sends the order on the IO dispatcher, clears the reference and remark fields, calls
 * refreshRemoteState with the shared lists and states, and finally posts a success notice. Any
 * exception along that path ends in the onFailure branch, which moves its message into the error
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubmitRechargeOrderClick(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val purchaseNoticeState: MutableState<String>,
    private val context: Context,
    private val api: BackendApi,
    private val purchasePlanState: MutableState<String>,
    private val purchaseQuantityState: MutableState<Int>,
    private val purchasePaymentMethodState: MutableState<String>,
    private val purchaseTransactionReferenceState: MutableState<String>,
    private val purchaseRemarkState: MutableState<String>,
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
        // Re-entry guard: while a submit is in flight, further taps do nothing until the flag is
        // reset at the end of the launched block.
        if (loadingState.value) return
        loadingState.value = true
        errorState.value = ""
        purchaseNoticeState.value = ""
        hostActivity.launchUi(errorState, loadingState) {
            runCatching {
                // A missing token throws before any network call, so the failure branch shows that
                // message.
                val token = AppPrefs.getToken(context) ?: error("请先登录。")
                withContext(Dispatchers.IO) {
                    api.submitOrder(
                        token = token,
                        plan = purchasePlanState.value.trim(),
                        quantity = purchaseQuantityState.value,
                        paymentMethod = purchasePaymentMethodState.value,
                        transactionReference = purchaseTransactionReferenceState.value,
                        customerRemark = purchaseRemarkState.value,
                    )
                }
                // These fields are cleared only after submitOrder returns, so a failed submit
                // keeps the entered reference and remark for a retry. A failed refresh afterwards
                // still leaves them cleared.
                purchaseTransactionReferenceState.value = ""
                purchaseRemarkState.value = ""
                refreshRemoteState(
                    context = context,
                    devices = devices,
                    nodes = nodes,
                    feedbackItems = feedbackItems,
                    rechargeOrders = rechargeOrders,
                    selectedNodeKey = selectedNodeKeyState,
                    profile = profileState,
                    vpnRuntime = vpnRuntimeState,
                    mode = modeState,
                    route = routeState,
                    api = api,
                )
                purchaseNoticeState.value = "充值订单已提交，客服会在 24 小时内处理。"
            }.onFailure {
                // This keeps a success notice from showing beside the error. An exception without
                // a message falls back to the fixed text.
                purchaseNoticeState.value = ""
                errorState.value = it.message ?: "提交订单失败，请稍后重试。"
            }
            // This runs after both success and failure, because runCatching keeps the exception
            // from escaping.
            loadingState.value = false
        }
    }
}
