/*
 * Returns composable content for a ColumnScope that lays out one device as a single row. The name
 * and platform label stack on the left, and a shortened fingerprint sits on the right.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellanex.vpn.android.data.DeviceSnapshot

/**
 * The snapshot is captured when the lambda is built, so the lambda keeps showing that device.
 */
fun deviceCompactCardContent(device: DeviceSnapshot): @Composable (ColumnScope.() -> Unit) {
    return {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1, this column takes the width the spacer and fingerprint leave, so the
            // fingerprint sits at the far edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = device.deviceName, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = displayDevicePlatform(device.platform),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Shows at most 16 characters and adds dots only when it cuts: a 20-character
            // fingerprint shows its first 16 plus "...", while one of 16 or fewer shows in full.
            Text(
                text = device.deviceFingerprint.take(16) + if (device.deviceFingerprint.length > 16) "..." else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
