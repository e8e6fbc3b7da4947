/*
 * Measures network speed a few times after a connection comes up. It waits the next delay from
 * POST_CONNECT_WARMUP_DELAYS_MS before each try and publishes each successful result into
 * networkSpeed.
 */
package com.wellanex.vpn.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.NetworkSpeedSnapshot
import com.wellanex.vpn.android.data.VpnStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun networkSpeedLoop(
    generation: Long,
    context: Context,
    connectionGeneration: MutableState<Long>,
    api: BackendApi,
    networkSpeed: MutableState<NetworkSpeedSnapshot>,
) {
    for (delayMs in POST_CONNECT_WARMUP_DELAYS_MS) {
        delay(delayMs)
        // A newer connection generation or a stored status other than CONNECTED ends the whole
        // loop, so a stale loop never overwrites the current speed.
        if (generation != connectionGeneration.value ||
            AppPrefs.readVpnRuntime(context).status != VpnStatus.CONNECTED
        ) break
        val result = runCatching {
            withContext(Dispatchers.IO) {
                api.measureNetworkSpeed(networkSpeed.value)
            }
        }.getOrNull()
        // A failed measurement leaves the previous snapshot in place.
        if (result != null) networkSpeed.value = result
    }
}
