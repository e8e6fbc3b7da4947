package com.wellanex.vpn.android.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.wellanex.vpn.android.data.VpnRuntimeSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Clears the error and moves to nextRoute. */
internal fun navigateTo(error: MutableState<String>, route: MutableState<Route>, nextRoute: Route) {
    error.value = ""
    route.value = nextRoute
}

/**
 * Runs block on the activity's lifecycle scope; a failure that escapes it becomes the error text
 * and clears loading.
 */
internal fun ComponentActivity.launchUi(
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    block: suspend CoroutineScope.() -> Unit,
): Job = lifecycleScope.launch {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Throwable) {
        errorState.value = failure.message ?: "操作失败，请稍后重试。"
        loadingState.value = false
    }
}

internal fun setError(errorState: MutableState<String>, message: String) {
    errorState.value = message
}

internal fun setLoading(loadingState: MutableState<Boolean>, loading: Boolean) {
    loadingState.value = loading
}

internal val MutableState<Boolean>.isLoading: Boolean get() = value

internal fun setRoute(routeState: MutableState<Route>, route: Route) {
    routeState.value = route
}

internal fun setSelectedNodeKey(selectedNodeKeyState: MutableState<String>, nodeKey: String) {
    selectedNodeKeyState.value = nodeKey
}

internal fun setPurchaseNotice(purchaseNoticeState: MutableState<String>, notice: String) {
    purchaseNoticeState.value = notice
}

internal fun setFeedbackTitle(feedbackTitleState: MutableState<String>, title: String) {
    feedbackTitleState.value = title
}

internal fun setFeedbackContent(feedbackContentState: MutableState<String>, content: String) {
    feedbackContentState.value = content
}

internal fun readFeedbackTitle(feedbackTitleState: MutableState<String>): String = feedbackTitleState.value

internal fun readFeedbackContent(feedbackContentState: MutableState<String>): String = feedbackContentState.value

internal fun vpnRuntimeOf(vpnRuntimeState: MutableState<VpnRuntimeSnapshot>): VpnRuntimeSnapshot = vpnRuntimeState.value

internal fun usernameOf(usernameState: MutableState<String>): String = usernameState.value

internal fun passwordOf(passwordState: MutableState<String>): String = passwordState.value

internal fun MutableState<VpnRuntimeSnapshot>.readVpnRuntime(): VpnRuntimeSnapshot = value

internal fun MutableState<String>.readSelectedNodeKey(): String = value

internal fun MutableState<String>.readMode(): String = value
