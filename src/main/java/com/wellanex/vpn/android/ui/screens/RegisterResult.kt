/*
 * Suspending helper that registers through the backend with the entered credentials and this
 * device's fingerprint and name, returning the backend's pair unchanged.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.ProfileSnapshot

internal suspend fun registerResult(
    api: BackendApi,
    context: Context,
    registerUsername: MutableState<String>,
    registerPassword: MutableState<String>,
): Pair<String, ProfileSnapshot> {
    // Only the username is trimmed; the password is sent exactly as typed.
    return api.register(
        registerUsername.value.trim(),
        registerPassword.value,
        androidFingerprint(context),
        buildDeviceName(),
    )
}
