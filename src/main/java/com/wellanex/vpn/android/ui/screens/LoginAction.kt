package com.wellanex.vpn.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.VpnStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Login button handler: checks the input, signs in off the main thread, stores the session,
 * reloads the remote state and then switches to the home screen.
 */
internal fun performLogin(
    context: Context,
    api: BackendApi,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    route: MutableState<Route>,
    launchUi: (suspend () -> Unit) -> Unit,
    refreshRemoteState: suspend () -> Unit,
) {
    if (username.value.isBlank() || password.value.isBlank()) {
        error.value = "请输入用户名和密码。"
        return
    }
    loading.value = true
    error.value = ""
    launchUi {
        runCatching {
            // Yields the session token and the account profile
            val result = withContext(Dispatchers.IO) {
                // Only the username is trimmed; the password goes out exactly as typed.
                LoginRequest(api, context, username, password).invoke(this)
            }
            AppPrefs.saveToken(context, result.first)
            AppPrefs.saveProfile(context, result.second)
            AppPrefs.updateVpnState(context, false, VpnStatus.READY, "登录成功。现在可以开始连接。")
            // Any exception from here on, the refresh included, skips the route change, and the
            // token saved above stays stored.
            refreshRemoteState()
            route.value = Route.HOME
        }.onFailure {
            error.value = it.message ?: "登录失败，请稍后重试。"
        }
        // Reached after success and failure alike, so loading is cleared either way.
        loading.value = false
    }
}
