/*
 * On process start, installs crash recording only for package names ending in the debug suffix;
 * other builds have their stored diagnostics cleared instead. Debug builds chain a crash recorder
 * ahead of whatever default handler was already installed.
 */
package com.wellanex.vpn.android

import android.app.Application
import android.os.Process
import com.wellanex.vpn.android.data.AppConfig
import com.wellanex.vpn.android.data.AppPrefs

class WellaNexVpnApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (!AppConfig.supportsDiagnostics(packageName)) {
            AppPrefs.clearDiagnostics(this)
            // Returning here leaves the default uncaught-exception handler untouched.
            return
        }
        // Record a short crash summary, then hand off to the previously installed handler.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val summary = buildString {
                append("未捕获异常 [pid=")
                append(Process.myPid())
                append(", thread=")
                append(thread.name)
                append("]: ")
                append(throwable.javaClass.simpleName)
                append(" - ")
                append(throwable.message.orEmpty())
            }
            // A failure while saving is swallowed so that the chained handler below still runs.
            runCatching { AppPrefs.recordCrash(this, summary) }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
