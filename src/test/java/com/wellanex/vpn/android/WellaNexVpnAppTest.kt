/*
 * Checks that the crash recorder of WellaNexVpnApp depends on the package name. startApp builds
 * the application as the system would, under a chosen package name, and runs onCreate. The test
 * starts the app under the debug name, fires the default handler and expects the crash in the
 * stored runtime. Restarting under the normal name then leaves the crash log empty.
 */
package com.wellanex.vpn.android

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.wellanex.vpn.android.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WellaNexVpnAppTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Only the package name differs. Everything else delegates to the application context.
     */
    private fun packageContext(name: String) = object : ContextWrapper(context) {
        override fun getPackageName() = name
    }

    /** Creates the application as Android would, in a package of the given name. */
    private fun startApp(packageName: String) = WellaNexVpnApp().apply {
        // attachBaseContext is protected, so it is reached through reflection.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }
            .invoke(this, packageContext(packageName))
        onCreate()
    }

    @Test
    fun debugPackageRecordsCrashesAndOtherPackagesClearThem() {
        val debug = packageContext("com.wellanex.vpn.android.debug")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // A no-op handler stands as the previous one, so nothing that is passed on reaches the
            // runner's own handler.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            startApp(debug.packageName)
            // After startApp, the default handler is the one the app installed.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            assertTrue(AppPrefs.readVpnRuntime(debug).crashLog.endsWith("IllegalStateException - boom"))
            startApp(context.packageName)
            assertEquals("", AppPrefs.readVpnRuntime(debug).crashLog)
        } finally {
            // Restoring the saved handler keeps the other tests unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
