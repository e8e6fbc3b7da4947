/*
 * Compose tests of the member screens: buying a plan and saving the payment code through
 * MediaStore, the device list, feedback with its input checks, and the profile with logout.
 * Results are checked on screen and, where it matters, through the API or AppPrefs.
 */
package com.wellanex.vpn.android.ui.screens

import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.wellanex.vpn.android.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemberScreenTest : ScreenTest() {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun purchaseOrderIsSubmittedAndListed() {
        signedIn()
        click("购买")
        await("购买会员联系方式：QQ：10000001")
        click("年卡")
        click("+1")
        // One tap on +1 raises the yearly quantity to 2, so the total shown is 600.
        await("600 元")
        click("支付宝")
        rule.onNodeWithContentDescription("支付宝收款码").assertExists()
        click("保存收款码")
        await("收款码已保存到相册。")
        // Robolectric's content resolver records inserts, and exactly one insert, into external
        // images, must carry the payment code's file name.
        val saved = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("payment_alipay_qr.png", saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        type("交易单号", "T-100")
        click("提交订单")
        await("充值订单已提交，客服会在 24 小时内处理。")
        await("年卡 × 2 · 支付宝")
        await("600.00 元")
        // Reading the order back through the API shows the typed reference reached the backend.
        assertEquals("T-100", api.orders(AppPrefs.getToken(context)!!).single().transactionReference)
    }

    @Test
    fun devicesAreListed() {
        signedIn()
        click("设备")
        // "Other" is the device signedIn registered through the API. The second entry is the
        // device this app logged in as, named by buildDeviceName.
        await("Other")
        await(buildDeviceName())
    }

    @Test
    fun feedbackChecksInputThenIsListed() {
        signedIn()
        click("反馈")
        click("提交反馈")
        // The title is checked before the content, so the content error appears only once a title
        // is filled in.
        await("请输入反馈标题。")
        type("反馈标题", "无法连接")
        click("提交反馈")
        await("请输入反馈内容。")
        type("反馈内容", "东京节点超时")
        click("提交反馈")
        await("状态：待处理")
        await("东京节点超时")
        // The feedback has no admin reply, so no reply line is drawn.
        assertFalse(shows("管理员回复："))
    }

    @Test
    fun profileIsShownAndLogOutReturnsToLogin() {
        signedIn()
        click("我的")
        await("免费用户")
        // The membership tier and speed range come from the stub's profile data.
        await("10.0 - 20.0 Mbps")
        click("退出登录")
        await("没有账号？立即注册")
        // Both reads must be null after logout, so the token and the profile are both gone.
        assertNull(AppPrefs.getToken(context) ?: AppPrefs.getProfile(context))
    }
}
