/*
 * Runs the connect and disconnect flows for the tunnel from the UI side. Each step first writes
 * the status to AppPrefs and then calls syncLocalState, so the Compose state follows the stored
 * runtime, while backend calls run on Dispatchers.IO. Connecting gets a grant from the backend,
 * stores it as the transport, asks the host activity for VPN consent, starts WellaNexVpnService
 * and polls the stored state until it settles. Once connected, it records the connect time, bumps
 * the generation counter, queues the warm-up and refreshes the remote lists. Disconnecting undoes
 * these steps in reverse and always tears down locally.
 */
package com.wellanex.vpn.android.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.wellanex.vpn.android.WellaNexVpnService
import com.wellanex.vpn.android.data.ACTUAL_ACCESS_MAX_ATTEMPTS
import com.wellanex.vpn.android.data.ACTUAL_ACCESS_POLL_INTERVAL_EARLY_MS
import com.wellanex.vpn.android.data.ACTUAL_ACCESS_POLL_INTERVAL_STABLE_MS
import com.wellanex.vpn.android.data.ACTUAL_ACCESS_SETTLE_DELAY_MS
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.DeviceSnapshot
import com.wellanex.vpn.android.data.FeedbackSnapshot
import com.wellanex.vpn.android.data.NodeSnapshot
import com.wellanex.vpn.android.data.ProfileSnapshot
import com.wellanex.vpn.android.data.RechargeOrderSnapshot
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import com.wellanex.vpn.android.data.VpnStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Speed samples after a connect: one after the settle delay, then at the early and stable intervals. */
internal val POST_CONNECT_WARMUP_DELAYS_MS: List<Long> = List(ACTUAL_ACCESS_MAX_ATTEMPTS) { attempt ->
    when (attempt) {
        // The index picks the delay. With four attempts the list is [settle, early, stable,
        // stable].
        0 -> ACTUAL_ACCESS_SETTLE_DELAY_MS
        1 -> ACTUAL_ACCESS_POLL_INTERVAL_EARLY_MS
        else -> ACTUAL_ACCESS_POLL_INTERVAL_STABLE_MS
    }
}

/**
 * Asks the backend for a session on the node, saves the grant, gets the user's VPN consent, starts
 * the VPN service and waits until it is CONNECTED or has failed. A failure ends in ERROR with its
 * message in the error text.
 */
internal suspend fun connectSelectedNode(
    context: Context,
    profileState: MutableState<ProfileSnapshot?>,
    vpnRuntimeState: MutableState<VpnRuntimeSnapshot>,
    modeState: MutableState<String>,
    routeState: MutableState<Route>,
    hostActivity: ComponentActivity,
    errorState: MutableState<String>,
    nodes: SnapshotStateList<NodeSnapshot>,
    api: BackendApi,
    selectedNodeKeyState: MutableState<String>,
    queuePostConnectWarmup: (Long) -> Unit,
    devices: SnapshotStateList<DeviceSnapshot>,
    feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    connectedSinceEpochMsState: MutableState<Long?>,
    connectionGenerationState: MutableState<Long>,
    mode: String,
    selectedNodeKey: String,
) {
    // This check runs outside the try, so a missing login throws to the caller and never turns
    // into an ERROR state.
    val token = AppPrefs.getToken(context) ?: error("请先登录。")
    // CONNECTING is stored before the network call so the UI shows progress while the backend
    // answers.
    AppPrefs.updateVpnState(context, false, VpnStatus.CONNECTING, "正在连接节点...")
    syncLocalState(context, profileState, vpnRuntimeState, modeState, routeState)
    try {
        val grant = withContext(Dispatchers.IO) {
            api.connect(token, androidFingerprint(context), buildDeviceName(), mode, selectedNodeKey)
        }
        // The grant is stored before the service starts. The service reads its transport from
        // AppPrefs and ends in ERROR when none is stored.
        AppPrefs.saveTransport(context, grant)
        // A refusal is thrown here and handled by the catch below, which ends in ERROR like any
        // other failure.
        if (!requestVpnConsent(hostActivity)) error("未获得 VPN 授权，无法建立连接。")
        AppPrefs.updateVpnState(context, false, VpnStatus.CONNECTING, "正在启动安卓隧道...")
        context.startService(Intent(context, WellaNexVpnService::class.java))
        // The status that stops the polling decides the outcome: any status other than CONNECTED
        // uses its message as the error.
        val runtime = awaitVpnSettled(context)
        if (runtime.status != VpnStatus.CONNECTED) error(runtime.message)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Throwable) {
        val message = failure.message ?: "连接失败，请稍后重试。"
        AppPrefs.updateVpnState(context, false, VpnStatus.ERROR, message)
        syncLocalState(context, profileState, vpnRuntimeState, modeState, routeState)
        errorState.value = message
        return
    }
    // The steps below run only on a successful connect, because every failure returns from the
    // catch.
    connectedSinceEpochMsState.value = System.currentTimeMillis()
    // The incremented generation is passed to the warm-up queue, which ties the queued samples to
    // this connection.
    connectionGenerationState.value += 1
    queuePostConnectWarmup(connectionGenerationState.value)
    refreshRemoteState(context, devices, nodes, feedbackItems, rechargeOrders, selectedNodeKeyState, profileState, vpnRuntimeState, modeState, routeState, api)
}

/** True when consent was already given or the user gives it on the system's consent screen. */
private suspend fun requestVpnConsent(activity: ComponentActivity): Boolean {
    // prepare returns null when consent is already held, so no screen is shown.
    val consentIntent = VpnService.prepare(activity) ?: return true
    val granted = CompletableDeferred<Boolean>()
    // The launcher is registered at call time under a fixed key. Each call therefore needs the
    // matching unregister before the next call reuses the key.
    val launcher = activity.activityResultRegistry.register(
        "vpn-consent",
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> granted.complete(result.resultCode == Activity.RESULT_OK) }
    try {
        launcher.launch(consentIntent)
        // Suspends until the result callback completes the deferred with the user's answer.
        return granted.await()
    } finally {
        // Unregisters on every exit, including cancellation while the consent screen is open.
        launcher.unregister()
    }
}

/** Polls the runtime state until it leaves CONNECTING; AppPrefs turns a stuck CONNECTING into ERROR. */
private suspend fun awaitVpnSettled(context: Context): VpnRuntimeSnapshot {
    // There is no limit of its own. The loop ends only when the stored status leaves CONNECTING or
    // the caller is cancelled during the delay.
    while (true) {
        delay(200)
        val runtime = withContext(Dispatchers.IO) {
            // Normalizing before the read means a stuck CONNECTING comes back already converted.
            AppPrefs.normalizeTransientVpnState(context)
            AppPrefs.readVpnRuntime(context)
        }
        if (runtime.status != VpnStatus.CONNECTING) return runtime
    }
}

/**
 * Ends the backend session, stops the VPN service and clears the transport, then resyncs. The
 * local teardown runs even when the backend call fails; that failure is still thrown.
 */
internal suspend fun disconnectAndSync(
    context: Context,
    profileState: MutableState<ProfileSnapshot?>,
    vpnRuntimeState: MutableState<VpnRuntimeSnapshot>,
    modeState: MutableState<String>,
    routeState: MutableState<Route>,
    api: BackendApi,
    devices: SnapshotStateList<DeviceSnapshot>,
    nodes: SnapshotStateList<NodeSnapshot>,
    feedbackItems: SnapshotStateList<FeedbackSnapshot>,
    rechargeOrders: SnapshotStateList<RechargeOrderSnapshot>,
    selectedNodeKeyState: MutableState<String>,
) {
    // Token and session are read before any state is changed, because teardown clears the
    // transport.
    val token = AppPrefs.getToken(context)
    val sessionId = AppPrefs.getSessionId(context)
    AppPrefs.updateVpnState(context, false, VpnStatus.DISCONNECTING, "正在断开连接...")
    syncLocalState(context, profileState, vpnRuntimeState, modeState, routeState)
    try {
        // The backend call is skipped when either value is missing, for example when no session
        // was ever started.
        if (token != null && sessionId != null) {
            withContext(Dispatchers.IO) { api.disconnect(token, sessionId) }
        }
    } finally {
        // The disconnect action makes the running service tear down and stop itself.
        context.startService(Intent(context, WellaNexVpnService::class.java).setAction(WellaNexVpnService.ACTION_DISCONNECT))
        // Clearing the transport means a later service start without a new grant ends in ERROR.
        AppPrefs.clearTransport(context)
        AppPrefs.updateVpnState(context, false, VpnStatus.DISCONNECTED, "连接已断开。")
        syncLocalState(context, profileState, vpnRuntimeState, modeState, routeState)
    }
    // This is reached only if the backend call succeeded, since the exception propagates after the
    // finally block.
    refreshRemoteState(context, devices, nodes, feedbackItems, rechargeOrders, selectedNodeKeyState, profileState, vpnRuntimeState, modeState, routeState, api)
}
