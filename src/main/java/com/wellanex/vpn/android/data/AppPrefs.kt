/*
 * Persists the app's state in two stores. Login token, profile, selected node, mode and the
 * connection grant go into SharedPreferences. VPN runtime status and diagnostic logs go into a
 * JSON file in noBackupFilesDir, written through AtomicFile. Every preferences write goes through
 * requireSuccess, which commits synchronously and throws if the commit fails. Each runtime-file
 * operation runs under runtimeLock as a read-modify-write of the whole JSON object, so concurrent
 * updaters in this process keep each other's fields. Debug and crash logs are recorded and
 * returned only when AppConfig.supportsDiagnostics accepts the package name.
 */
package com.wellanex.vpn.android.data

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state besides the lock. Each call reopens the preferences or the runtime file through
 * the given Context, so any Context of the app can be passed.
 */
object AppPrefs {
    private const val PREFS_NAME = "wellanex_vpn_prefs"
    private const val RUNTIME_FILE_NAME = "vpn_runtime.json"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_TIER = "membership_tier"
    private const val KEY_TIER_LABEL = "membership_label"
    private const val KEY_SPEED_MIN = "speed_min"
    private const val KEY_SPEED_MAX = "speed_max"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_PROFILE_STATUS = "profile_status"
    private const val KEY_SELECTED_NODE_KEY = "selected_node_key"
    private const val KEY_MODE = "vpn_mode"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_SERVER_HOST = "server_host"
    private const val KEY_SERVER_PORT = "server_port"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_SNI = "sni"
    private const val KEY_INSECURE = "insecure"
    private const val KEY_PIN = "pin_sha256"
    private const val KEY_OBFS_TYPE = "obfs_type"
    private const val KEY_OBFS_PASSWORD = "obfs_password"
    private const val KEY_BANDWIDTH_UP = "bandwidth_up"
    private const val KEY_BANDWIDTH_DOWN = "bandwidth_down"
    private const val KEY_VPN_CONNECTED = "vpn_connected"
    private const val KEY_VPN_STATUS = "vpn_status"
    private const val KEY_VPN_MESSAGE = "vpn_message"
    private const val KEY_VPN_DEBUG_LOG = "vpn_debug_log"
    private const val KEY_VPN_CRASH_LOG = "vpn_crash_log"
    private const val KEY_VPN_UPDATED_AT = "vpn_updated_at"
    private const val MAX_DEBUG_LOG_LINES = 160
    private const val MAX_CRASH_LOG_LINES = 40
    private const val CONNECTING_TIMEOUT_MS = 60_000L
    private const val DISCONNECTING_TIMEOUT_MS = 30_000L
    private const val CONNECTED_STALE_TIMEOUT_MS = 180_000L
    /**
     * Serializes the read-modify-write cycles on the runtime file. It is a JVM monitor, so it
     * orders threads only within this process.
     */
    private val runtimeLock = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * AtomicFile swaps in new content only on finishWrite, so a reader sees either the old or the
     * new JSON and never a partial one. noBackupFilesDir keeps the file out of automatic backups.
     */
    private fun runtimeFile(context: Context): AtomicFile =
        AtomicFile(File(context.noBackupFilesDir, RUNTIME_FILE_NAME))

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    /**
     * SharedPreferences treats putString with null as a removal, so saveToken(context, null)
     * deletes the token key.
     */
    fun saveToken(context: Context, token: String?) {
        prefs(context).edit().putString(KEY_TOKEN, token).requireSuccess()
    }

    /**
     * Speeds are stored as strings. For example, 12.5 becomes "12.5", and getDoubleCompat parses
     * it back to 12.5.
     */
    fun saveProfile(context: Context, profile: ProfileSnapshot) {
        prefs(context).edit()
            .putLong(KEY_USER_ID, profile.userId)
            .putString(KEY_USERNAME, profile.username)
            .putString(KEY_TIER, profile.membershipTier)
            .putString(KEY_TIER_LABEL, profile.membershipLabel)
            .putString(KEY_SPEED_MIN, profile.speedMinMbps.toString())
            .putString(KEY_SPEED_MAX, profile.speedMaxMbps.toString())
            .putString(KEY_EXPIRES_AT, profile.membershipExpiresAt)
            .putString(KEY_PROFILE_STATUS, profile.status)
            .requireSuccess()
    }

    /**
     * The username key marks a stored profile. Without it the method returns null, even if other
     * profile keys remain. Missing fields fall back to defaults, for example a speed range of 10.0
     * to 20.0 and status ACTIVE.
     */
    fun getProfile(context: Context): ProfileSnapshot? {
        val pref = prefs(context)
        val username = pref.getString(KEY_USERNAME, null) ?: return null
        return ProfileSnapshot(
            userId = pref.getLong(KEY_USER_ID, 0L),
            username = username,
            membershipTier = pref.getString(KEY_TIER, "FREE") ?: "FREE",
            membershipLabel = pref.getString(KEY_TIER_LABEL, "免费用户") ?: "免费用户",
            speedMinMbps = getDoubleCompat(pref, KEY_SPEED_MIN, 10.0),
            speedMaxMbps = getDoubleCompat(pref, KEY_SPEED_MAX, 20.0),
            membershipExpiresAt = pref.getString(KEY_EXPIRES_AT, null),
            status = pref.getString(KEY_PROFILE_STATUS, "ACTIVE") ?: "ACTIVE"
        )
    }

    /**
     * Removes the login and profile keys together with the selected node. It leaves the mode and
     * every transport key in place; clearTransport removes those separately.
     */
    fun clearAuth(context: Context) {
        prefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_TIER)
            .remove(KEY_TIER_LABEL)
            .remove(KEY_SPEED_MIN)
            .remove(KEY_SPEED_MAX)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_PROFILE_STATUS)
            .remove(KEY_SELECTED_NODE_KEY)
            .requireSuccess()
    }

    fun getSelectedNodeKey(context: Context): String? =
        prefs(context).getString(KEY_SELECTED_NODE_KEY, null)

    fun saveSelectedNodeKey(context: Context, nodeKey: String?) {
        prefs(context).edit().putString(KEY_SELECTED_NODE_KEY, nodeKey).requireSuccess()
    }

    fun getMode(context: Context): String =
        prefs(context).getString(KEY_MODE, "SMART") ?: "SMART"

    fun saveMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_MODE, mode).requireSuccess()
    }

    /**
     * Also overwrites the user's mode with grant.mode, so getMode returns the grant's mode
     * afterwards. Any string field passed as null removes its key instead of storing a value.
     */
    fun saveTransport(context: Context, grant: ConnectGrant) {
        prefs(context).edit()
            .putString(KEY_SESSION_ID, grant.sessionId)
            .putString(KEY_MODE, grant.mode)
            .putString(KEY_SERVER_HOST, grant.transport.serverHost)
            .putInt(KEY_SERVER_PORT, grant.transport.serverPort)
            .putString(KEY_AUTH_TOKEN, grant.transport.authToken)
            .putString(KEY_SNI, grant.transport.sni)
            .putBoolean(KEY_INSECURE, grant.transport.insecure)
            .putString(KEY_PIN, grant.transport.pinSha256)
            .putString(KEY_OBFS_TYPE, grant.transport.obfsType)
            .putString(KEY_OBFS_PASSWORD, grant.transport.obfsPassword)
            .putString(KEY_BANDWIDTH_UP, grant.transport.bandwidthUp)
            .putString(KEY_BANDWIDTH_DOWN, grant.transport.bandwidthDown)
            .requireSuccess()
    }

    /**
     * Both the host and the auth token must be present, or the result is null. A missing port
     * reads as 0.
     */
    fun getTransport(context: Context): TransportSnapshot? {
        val pref = prefs(context)
        val host = pref.getString(KEY_SERVER_HOST, null) ?: return null
        val token = pref.getString(KEY_AUTH_TOKEN, null) ?: return null
        return TransportSnapshot(
            serverHost = host,
            serverPort = pref.getInt(KEY_SERVER_PORT, 0),
            authToken = token,
            sni = pref.getString(KEY_SNI, null),
            insecure = pref.getBoolean(KEY_INSECURE, false),
            pinSha256 = pref.getString(KEY_PIN, null),
            obfsType = pref.getString(KEY_OBFS_TYPE, null),
            obfsPassword = pref.getString(KEY_OBFS_PASSWORD, null),
            bandwidthUp = pref.getString(KEY_BANDWIDTH_UP, null),
            bandwidthDown = pref.getString(KEY_BANDWIDTH_DOWN, null)
        )
    }

    fun getSessionId(context: Context): String? = prefs(context).getString(KEY_SESSION_ID, null)

    /**
     * Clears the session and every transport key written by saveTransport, except the mode.
     */
    fun clearTransport(context: Context) {
        prefs(context).edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_SERVER_HOST)
            .remove(KEY_SERVER_PORT)
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_SNI)
            .remove(KEY_INSECURE)
            .remove(KEY_PIN)
            .remove(KEY_OBFS_TYPE)
            .remove(KEY_OBFS_PASSWORD)
            .remove(KEY_BANDWIDTH_UP)
            .remove(KEY_BANDWIDTH_DOWN)
            .requireSuccess()
    }

    /**
     * The whole snapshot is read under the lock from one parse of the file, so its fields come
     * from a single consistent write.
     */
    fun readVpnRuntime(context: Context): VpnRuntimeSnapshot = synchronized(runtimeLock) {
        val json = readRuntimeJson(context)
        // A status name that is not a VpnStatus constant makes valueOf throw. runCatching maps
        // that case to DISCONNECTED.
        val status = runCatching {
            VpnStatus.valueOf(json.optString(KEY_VPN_STATUS, VpnStatus.DISCONNECTED.name))
        }.getOrDefault(VpnStatus.DISCONNECTED)
        // When diagnostics are unsupported, both logs read as empty even if the file still holds
        // text.
        val debugEnabled = AppConfig.supportsDiagnostics(context.packageName)
        VpnRuntimeSnapshot(
            connected = json.optBoolean(KEY_VPN_CONNECTED, false),
            status = status,
            message = json.optString(KEY_VPN_MESSAGE, "请先登录，然后点击一键连接。"),
            debugLog = if (debugEnabled) json.optString(KEY_VPN_DEBUG_LOG, "") else "",
            crashLog = if (debugEnabled) json.optString(KEY_VPN_CRASH_LOG, "") else "",
            updatedAt = json.optLong(KEY_VPN_UPDATED_AT, 0L)
        )
    }

    /**
     * Replaces only the connection flag, status, message and timestamp. The stored logs survive
     * because the existing JSON is read and modified, not rebuilt.
     */
    fun updateVpnState(context: Context, connected: Boolean, status: VpnStatus, message: String) {
        synchronized(runtimeLock) {
            val json = readRuntimeJson(context)
            json.put(KEY_VPN_CONNECTED, connected)
            json.put(KEY_VPN_STATUS, status.name)
            json.put(KEY_VPN_MESSAGE, message)
            json.put(KEY_VPN_UPDATED_AT, System.currentTimeMillis())
            writeRuntimeJson(context, json)
        }
    }

    /**
     * Refreshes only updatedAt. Calling it periodically stops normalizeTransientVpnState from
     * judging a CONNECTED state stale.
     */
    fun touchVpnState(context: Context) {
        synchronized(runtimeLock) {
            val json = readRuntimeJson(context)
            json.put(KEY_VPN_UPDATED_AT, System.currentTimeMillis())
            writeRuntimeJson(context, json)
        }
    }

    /**
     * Returns before taking the lock when diagnostics are unsupported, so nothing is written in
     * that case.
     */
    fun appendVpnDebugLog(context: Context, line: String) {
        if (!AppConfig.supportsDiagnostics(context.packageName)) {
            return
        }
        appendMultilineValue(
            context = context,
            key = KEY_VPN_DEBUG_LOG,
            line = line,
            maxLines = MAX_DEBUG_LOG_LINES
        )
    }

    /**
     * Empties only the debug log and leaves updatedAt unchanged.
     */
    fun clearVpnDebugLog(context: Context) {
        synchronized(runtimeLock) {
            val json = readRuntimeJson(context)
            json.put(KEY_VPN_DEBUG_LOG, "")
            writeRuntimeJson(context, json)
        }
    }

    fun recordCrash(context: Context, line: String) {
        if (!AppConfig.supportsDiagnostics(context.packageName)) {
            return
        }
        appendMultilineValue(
            context = context,
            key = KEY_VPN_CRASH_LOG,
            line = line,
            maxLines = MAX_CRASH_LOG_LINES
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun clearCrashLog(context: Context) {
        synchronized(runtimeLock) {
            val json = readRuntimeJson(context)
            json.put(KEY_VPN_CRASH_LOG, "")
            writeRuntimeJson(context, json)
        }
    }

    fun clearDiagnostics(context: Context) {
        synchronized(runtimeLock) {
            val json = readRuntimeJson(context)
            json.put(KEY_VPN_DEBUG_LOG, "")
            json.put(KEY_VPN_CRASH_LOG, "")
            writeRuntimeJson(context, json)
        }
    }

    // Moves states that were left pending for too long into a final state.
    fun normalizeTransientVpnState(context: Context, now: Long = System.currentTimeMillis()) {
        // The calls to readVpnRuntime and updateVpnState take runtimeLock again. JVM monitors are
        // reentrant, so this works, and the check-then-update stays atomic against other writers.
        synchronized(runtimeLock) {
            val snapshot = readVpnRuntime(context)
            // updatedAt of 0 comes from the default JSON or an unwritten file, which leaves no
            // reference time, so nothing is changed.
            if (snapshot.updatedAt <= 0L) {
                return
            }
            when (snapshot.status) {
                VpnStatus.CONNECTING -> {
                    // The comparison is strict. A CONNECTING state stamped at 1,000,000 with now
                    // at 1,060,001 differs by 60,001, which is over 60,000, so it becomes ERROR.
                    // At exactly 1,060,000 it stays CONNECTING.
                    if (now - snapshot.updatedAt > CONNECTING_TIMEOUT_MS) {
                        updateVpnState(
                            context = context,
                            connected = false,
                            status = VpnStatus.ERROR,
                            message = "安卓隧道启动超时，请重试。"
                        )
                    }
                }

                VpnStatus.DISCONNECTING -> {
                    // A stuck DISCONNECTING state turns into DISCONNECTED rather than ERROR after
                    // 30 s.
                    if (now - snapshot.updatedAt > DISCONNECTING_TIMEOUT_MS) {
                        updateVpnState(
                            context = context,
                            connected = false,
                            status = VpnStatus.DISCONNECTED,
                            message = "连接已断开。"
                        )
                    }
                }

                VpnStatus.CONNECTED -> {
                    // A CONNECTED state goes stale after 180 s without an updateVpnState, a
                    // touchVpnState or a log append, since each of these stamps updatedAt.
                    if (now - snapshot.updatedAt > CONNECTED_STALE_TIMEOUT_MS) {
                        updateVpnState(
                            context = context,
                            connected = false,
                            status = VpnStatus.ERROR,
                            message = "安卓 VPN 服务已停止，请重新连接。"
                        )
                    }
                }

                else -> Unit
            }
        }
    }

    private fun appendMultilineValue(context: Context, key: String, line: String, maxLines: Int) {
        synchronized(runtimeLock) {
            // The line is trimmed first, and a blank line is dropped before any file access.
            val normalized = line.trim()
            if (normalized.isBlank()) {
                return
            }
            val json = readRuntimeJson(context)
            // Blank lines already stored are filtered out as well, so the line count reflects only
            // real entries.
            val lines = json.optString(key, "")
                .lineSequence()
                .filter { it.isNotBlank() }
                .toMutableList()
            lines += normalized
            // Keeps the newest entries. With 160 debug lines stored, appending one gives 161, and
            // takeLast(160) drops the oldest.
            val trimmed = if (lines.size > maxLines) lines.takeLast(maxLines) else lines
            json.put(key, trimmed.joinToString("\n"))
            // Appending a log line also refreshes updatedAt, which counts as activity for the
            // staleness checks.
            json.put(KEY_VPN_UPDATED_AT, System.currentTimeMillis())
            writeRuntimeJson(context, json)
        }
    }

    private fun readRuntimeJson(context: Context): JSONObject {
        val file = runtimeFile(context)
        val baseFile = file.baseFile
        // A missing file yields the default object, so the first write creates the file with every
        // default key.
        if (!baseFile.exists()) {
            return defaultRuntimeJson()
        }
        return try {
            file.openRead()
                .bufferedReader(Charsets.UTF_8)
                .use { reader ->
                    val text = reader.readText().trim()
                    if (text.isBlank()) {
                        return@use defaultRuntimeJson()
                    }
                    JSONObject(text)
                }
        } catch (error: Exception) {
            defaultRuntimeJson()
        }
    }

    @Throws(IOException::class)
    private fun writeRuntimeJson(context: Context, json: JSONObject) {
        val file = runtimeFile(context)
        // startWrite opens a fresh stream; the base file stays untouched until finishWrite
        // succeeds.
        val stream = file.startWrite()
        try {
            // Flushed, not closed: finishWrite syncs the open stream to disk before closing it.
            val writer = stream.writer(Charsets.UTF_8)
            writer.write(json.toString())
            writer.flush()
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial new file and leaves the previous content in place.
            // The cause is rethrown wrapped in IllegalStateException.
            file.failWrite(stream)
            throw IllegalStateException("本地状态写入失败。", error)
        }
    }

    /**
     * An updatedAt of 0 here is what makes normalizeTransientVpnState skip an unwritten state.
     */
    private fun defaultRuntimeJson(): JSONObject = JSONObject()
        .put(KEY_VPN_CONNECTED, false)
        .put(KEY_VPN_STATUS, VpnStatus.DISCONNECTED.name)
        .put(KEY_VPN_MESSAGE, "请先登录，然后点击一键连接。")
        .put(KEY_VPN_DEBUG_LOG, "")
        .put(KEY_VPN_CRASH_LOG, "")
        .put(KEY_VPN_UPDATED_AT, 0L)

    // Accepts a value stored either as a number or as a numeric string.
    private fun getDoubleCompat(prefs: SharedPreferences, key: String, defaultValue: Double): Double {
        // Reading through the all map avoids the ClassCastException that getString throws for a
        // non-string entry. A stored Float 12.5f returns 12.5, and the string "abc" returns the
        // default.
        val raw = prefs.all[key] ?: return defaultValue
        return when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * commit writes synchronously and reports failure through its return value, so a failed save
     * surfaces to the caller as an exception.
     */
    private fun SharedPreferences.Editor.requireSuccess() {
        if (!commit()) {
            throw IllegalStateException("本地配置写入失败。")
        }
    }
}
