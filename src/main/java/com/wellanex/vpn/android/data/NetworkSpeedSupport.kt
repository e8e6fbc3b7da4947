/*
 * Shared tuning constants for the actual-access speed probe: target URL, byte sizes, cache
 * lifetime, polling timing, attempt cap and timeouts.
 */
package com.wellanex.vpn.android.data

internal const val LOCAL_SOCKS5_PORT = 12080
internal const val ACTUAL_ACCESS_TEST_URL = "https://www.youtube.com/"
/**
 * 192 × 1024 = 196,608 bytes; the minimum below is 49,152, a quarter of it.
 */
internal const val ACTUAL_ACCESS_TARGET_BYTES = 192L * 1024L
internal const val ACTUAL_ACCESS_MIN_SAMPLE_BYTES = 48L * 1024L
internal const val ACTUAL_ACCESS_TARGET_LABEL = "YouTube 访问样本"
internal const val ACTUAL_ACCESS_CACHE_TTL_MS = 10_000L
internal const val ACTUAL_ACCESS_SETTLE_DELAY_MS = 2_500L
internal const val ACTUAL_ACCESS_POLL_INTERVAL_EARLY_MS = 4_000L
internal const val ACTUAL_ACCESS_POLL_INTERVAL_STABLE_MS = 6_000L
internal const val ACTUAL_ACCESS_MAX_ATTEMPTS = 4
internal const val ACTUAL_ACCESS_CONNECT_TIMEOUT_SECONDS = 12L
internal const val ACTUAL_ACCESS_READ_TIMEOUT_SECONDS = 18L
