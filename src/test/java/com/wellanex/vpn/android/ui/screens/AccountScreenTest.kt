/*
 * Compose tests of the signed-out screens, run through ScreenTest's helpers on MainActivity backed
 * by BackendStub: the startup popup, then registration and login with their input checks.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.test.core.app.ApplicationProvider
import com.wellanex.vpn.android.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest : ScreenTest() {
    @Test
    fun startShowsLoginAndTheStartupPopupOnce() {
        await("没有账号？立即注册")
        await("新用户注册后即可免费使用基础线路。")
        signedIn()
        click("我的")
        click("刷新数据")
        // After a profile refresh, the welcome popup must not come back: it is shown only once per
        // launch.
        settle(rounds = 20)
        assertFalse(shows("欢迎使用"))
        click("首页")
        click("查看公告（2）")
        await("服务维护通知")
    }

    @Test
    fun registerChecksInputThenSignsIn() {
        // The name is registered through the API first, so the screen's register attempt later
        // hits the duplicate-name error.
        api.register("taken", "secret1", "fp", "Web")
        click("知道了")
        click("没有账号？立即注册")
        click("注册")
        await("请输入用户名和密码。")
        type("用户名", "taken")
        type("密码", "secret1")
        type("确认密码", "secret2")
        click("注册")
        await("两次输入的密码不一致。")
        type("确认密码", "secret1")
        click("注册")
        await("用户名已存在。")
        click("返回登录")
        click("没有账号？立即注册")
        // The name is typed with surrounding spaces, and the stored profile name must be the
        // trimmed one.
        type("用户名", " bob ")
        type("密码", "secret1")
        type("确认密码", "secret1")
        click("注册")
        await("一键连接")
        assertEquals("bob", AppPrefs.getProfile(ApplicationProvider.getApplicationContext())?.username)
    }

    @Test
    fun loginChecksInputThenSignsIn() {
        api.register("alice", "secret1", "fp", "Web")
        logIn("alice", "")
        await("请输入用户名和密码。")
        type("密码", "wrong")
        click("登录")
        await("用户名或密码错误。")
        type("密码", "secret1")
        click("登录")
        await("一键连接")
    }
}
