package com.wellanex.vpn.android.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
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
