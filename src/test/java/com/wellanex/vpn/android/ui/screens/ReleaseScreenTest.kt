/*
 * Compose tests of update checking and downloading against a stub feed that publishes Android
 * 1.1.0. They cover the automatic and manual checks, the DownloadManager progress states driven by
 * hand through Robolectric, and opening the release page with and without an app able to handle
 * it.
 */
package com.wellanex.vpn.android.ui.screens

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReleaseScreenTest : ScreenTest() {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    init {
        // Runs when the test instance is built, before the rule launches the activity, so the
        // launch-time check already sees 1.1.0.
        backend.setAndroidRelease("1.1.0", 2)
    }

    @Test
    fun automaticCheckPromptsOnceAndManualCheckReportsUpToDate() {
        await("发现新版本 1.1.0")
        click("关闭")
        signedIn()
        click("我的")
        click("刷新数据")
        await("发现新版本 1.1.0。")
        // The manual refresh names the new version but does not offer the download again: the
        // prompt appears only once.
        assertFalse(shows("立即下载"))
        backend.setAndroidRelease("1.0.0", 1)
        click("检查更新")
        // Once stable drops to 1.0.0 build 1, the check reports the app as up to date.
        await("当前已是最新版本（1.0.0）。")
    }

    @Test
    fun downloadFollowsTheDownloadManagerToCompletedOrFailed() {
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        click("立即下载")
        await("下载进度：0%")
        // The newest enqueued request is at index requestCount - 1; the test sets its status and
        // sizes to drive the progress the app polls.
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        assertEquals(api.releaseInfo(api.appMeta().releaseCenter).android!!.downloadUrl, request.uri.toString())
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 2_000
        request.bytesSoFar = 500
        // 500 of 2000 bytes gives 25%.
        await("下载进度：25%")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        await("立即安装")
        click("关闭")
        signedIn()
        click("我的")
        click("检查更新")
        click("立即下载")
        shadowOf(manager.getRequest(manager.requestCount - 1L)).status = DownloadManager.STATUS_FAILED
        await("下载失败")
    }

    @Test
    fun openPageStartsAViewIntentOrSaysNoAppCan() {
        click("打开发布页")
        val view = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${backend.baseUrl}/releases/", view.action to view.dataString)
        // With activity checking on, Robolectric throws when no activity resolves the intent, so
        // the app must show its no-app message.
        shadowOf(context).checkActivities(true)
        click("打开发布页")
        await("没有可以打开该链接的应用。")
    }
}
