/*
 * Suspending login callback that reads the current username and password states and asks the
 * backend to log in, returning the backend's string and profile pair.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.ProfileSnapshot

import kotlinx.coroutines.CoroutineScope

internal class LoginRequest(
    private val api: BackendApi,
    private val context: Context,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
) : suspend (CoroutineScope) -> Pair<String, ProfileSnapshot> {
    /**
     * Only the username is trimmed; the password is sent as typed, and the device fingerprint and
     * name are computed on each call.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<String, ProfileSnapshot> = api.login(username.value.trim(), password.value, androidFingerprint(context), buildDeviceName())
}
