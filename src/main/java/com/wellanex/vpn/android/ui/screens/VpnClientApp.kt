package com.wellanex.vpn.android.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import com.wellanex.vpn.android.R
import com.wellanex.vpn.android.data.AnnouncementSnapshot
import com.wellanex.vpn.android.data.AppConfig
import com.wellanex.vpn.android.data.AppPrefs
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.DeviceSnapshot
import com.wellanex.vpn.android.data.FeedbackSnapshot
import com.wellanex.vpn.android.data.NetworkSpeedSnapshot
import com.wellanex.vpn.android.data.NodeSnapshot
import com.wellanex.vpn.android.data.RechargeOrderSnapshot
import com.wellanex.vpn.android.data.ReleaseCenterSnapshot
import com.wellanex.vpn.android.data.ReleaseInfoSnapshot
import com.wellanex.vpn.android.data.StartupPopupSnapshot
import com.wellanex.vpn.android.data.SupportContactSnapshot
import com.wellanex.vpn.android.data.VpnStatus
import kotlinx.coroutines.launch

/** The main screen: holds every state the handlers take, creates them and shows the current route. */
@Composable
internal fun VpnClientApp(hostActivity: ComponentActivity, api: BackendApi) {
    val context: Context = hostActivity
    val packageInfo = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
    val versionName = packageInfo.versionName.orEmpty()
    val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)

    val route = remember { mutableStateOf(if (AppPrefs.getToken(context) != null) Route.HOME else Route.LOGIN) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val profile = remember { mutableStateOf(AppPrefs.getProfile(context)) }
    val vpnRuntime = remember { mutableStateOf(AppPrefs.readVpnRuntime(context)) }
    val mode = remember { mutableStateOf(AppPrefs.getMode(context)) }
    val nodes = remember { mutableStateListOf<NodeSnapshot>() }
    val selectedNodeKey = remember { mutableStateOf(AppPrefs.getSelectedNodeKey(context).orEmpty()) }
    val devices = remember { mutableStateListOf<DeviceSnapshot>() }
    val feedbackItems = remember { mutableStateListOf<FeedbackSnapshot>() }
    val rechargeOrders = remember { mutableStateListOf<RechargeOrderSnapshot>() }
    val announcements = remember { mutableStateListOf<AnnouncementSnapshot>() }
    val showAnnouncementDialog = remember { mutableStateOf(false) }
    val supportContact = remember {
        mutableStateOf(SupportContactSnapshot(AppConfig.SUPPORT_QQ, AppConfig.SUPPORT_QQ_GROUP, AppConfig.SUPPORT_PROMPT))
    }
    val releaseCenter = remember {
        mutableStateOf(
            ReleaseCenterSnapshot(AppConfig.DEFAULT_RELEASE_PAGE_URL, AppConfig.DEFAULT_RELEASE_FEED_URL, AppConfig.DEFAULT_RELEASE_CHANNEL)
        )
    }
    val releaseInfo = remember { mutableStateOf<ReleaseInfoSnapshot?>(null) }
    val startupPopup = remember { mutableStateOf(StartupPopupSnapshot("", "", false, "")) }
    val dismissedStartupPopupKey = rememberSaveable { mutableStateOf("") }
    val showStartupPopupDialog = remember { mutableStateOf(false) }
    val releaseChecking = remember { mutableStateOf(false) }
    val releaseNotice = remember { mutableStateOf("") }
    val promptedReleaseVersion = rememberSaveable { mutableStateOf("") }
    val releaseDialogState = remember { mutableStateOf(ReleaseDialogState()) }
    val downloadingRelease = remember { mutableStateOf(false) }
    val activeReleaseDownloadId = remember { mutableStateOf(-1L) }
    val completedReleaseDownloadId = remember { mutableStateOf(-1L) }
    val purchasePlan = remember { mutableStateOf("MONTHLY") }
    val purchaseQuantity = remember { mutableStateOf(1) }
    val purchasePaymentMethod = remember { mutableStateOf("WECHAT") }
    val purchaseTransactionReference = remember { mutableStateOf("") }
    val purchaseRemark = remember { mutableStateOf("") }
    val purchaseNotice = remember { mutableStateOf("") }
    val feedbackTitle = remember { mutableStateOf("") }
    val feedbackContent = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val registerUsername = remember { mutableStateOf("") }
    val registerPassword = remember { mutableStateOf("") }
    val registerConfirmPassword = remember { mutableStateOf("") }
    val networkSpeed = remember { mutableStateOf(NetworkSpeedSnapshot()) }
    val connectedSinceEpochMs = remember { mutableStateOf<Long?>(null) }
    val connectionGeneration = remember { mutableStateOf(0L) }
    val queuePostConnectWarmup: (Long) -> Unit = remember {
        { generation ->
            hostActivity.lifecycleScope.launch {
                networkSpeedLoop(generation, context, connectionGeneration, api, networkSpeed)
            }
        }
    }

    val refresh = remember {
        VpnClientAppRefreshLauncher(
            context, announcements, api, supportContact, releaseCenter, startupPopup, dismissedStartupPopupKey,
            showStartupPopupDialog, versionName, versionCode, releaseChecking, releaseNotice, releaseInfo,
            promptedReleaseVersion, releaseDialogState, devices, nodes, feedbackItems, rechargeOrders, selectedNodeKey,
            profile, vpnRuntime, mode, route, error, loading, hostActivity,
        )
    }
    LaunchedEffect(Unit) {
        syncLocalState(context, profile, vpnRuntime, mode, route)
        refresh()
    }
    val navigate = NavigateRouteAction(error, route)
    val idle = !loading.value

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_wellanex_logo), contentDescription = null, modifier = Modifier.size(32.dp))
                Text(AppConfig.APP_NAME, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(start = 10.dp))
            }
            if (error.value.isNotBlank()) {
                Text(error.value, color = MaterialTheme.colorScheme.error)
            }
            when (route.value) {
                Route.LOGIN -> SectionCard {
                    SectionHeader("登录", "登录后即可一键连接。")
                    InputField("用户名", username.value, UsernameChangedAction(username))
                    InputField("密码", password.value, SetPasswordHandler(password), secret = true)
                    Button(enabled = idle, modifier = Modifier.fillMaxWidth(), onClick = {
                        performLogin(
                            context, api, username, password, error, loading, route,
                            launchUi = { block -> hostActivity.launchUi(error, loading) { block() } },
                            refreshRemoteState = {
                                refreshRemoteState(
                                    context, devices, nodes, feedbackItems, rechargeOrders, selectedNodeKey, profile,
                                    vpnRuntime, mode, route, api,
                                )
                            },
                        )
                    }) { Text("登录") }
                    TextButton(enabled = idle, onClick = RegisterAction(error, route)) { Text("没有账号？立即注册") }
                }

                Route.REGISTER -> SectionCard {
                    SectionHeader("注册", "注册后自动登录。")
                    InputField("用户名", registerUsername.value, RegisterUsernameChange(registerUsername))
                    InputField("密码", registerPassword.value, RegisterPasswordChange(registerPassword), secret = true)
                    InputField(
                        "确认密码", registerConfirmPassword.value, RegisterConfirmPasswordChange(registerConfirmPassword),
                        secret = true,
                    )
                    Button(
                        enabled = idle,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = VpnClientAppRegisterAction(
                            registerUsername, registerPassword, error, registerConfirmPassword, loading, context, api,
                            devices, nodes, feedbackItems, rechargeOrders, selectedNodeKey, profile, vpnRuntime, mode,
                            route, hostActivity,
                        ),
                    ) { Text("注册") }
                    TextButton(enabled = idle, onClick = ReturnToLoginAction(error, route)) { Text("返回登录") }
                }

                Route.HOME -> {
                    val runtime = vpnRuntime.value
                    val active = runtime.status == VpnStatus.CONNECTED || runtime.status == VpnStatus.CONNECTING ||
                        runtime.status == VpnStatus.DISCONNECTING
                    SectionCard {
                        SectionHeader("连接状态", runtime.message)
                        DetailLine("状态", statusLabel(runtime.status), highlight = true)
                        currentNode(nodes, selectedNodeKey)?.let { DetailLine("当前节点", it.displayName) }
                        Button(
                            enabled = idle,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = ConnectClickHandler(
                                loading, error, nodes, vpnRuntime, context, profile, mode, route, api, devices,
                                feedbackItems, rechargeOrders, selectedNodeKey, hostActivity, queuePostConnectWarmup,
                                connectedSinceEpochMs, connectionGeneration,
                            ),
                        ) { Text(if (active) "断开连接" else "一键连接") }
                        if (runtime.status == VpnStatus.CONNECTED) {
                            OutlinedButton(
                                enabled = idle,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = ConnectedReconnectAction(
                                    loading, vpnRuntime, error, nodes, selectedNodeKey, context, profile, mode, route, api,
                                    devices, feedbackItems, rechargeOrders, hostActivity, queuePostConnectWarmup,
                                    connectedSinceEpochMs, connectionGeneration,
                                ),
                            ) { Text("重新连接") }
                        }
                    }
                    SectionCard {
                        SectionHeader("连接模式", "智能模式只代理需要的流量，全局模式代理全部流量。")
                        val switchMode = SwitchModeAction(context, loading, vpnRuntime, mode, profile, route)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            ModeChip(Modifier.weight(1f), "智能模式", mode.value == "SMART") { switchMode("SMART") }
                            ModeChip(Modifier.weight(1f), "全局模式", mode.value == "GLOBAL") { switchMode("GLOBAL") }
                        }
                    }
                    SectionCard {
                        SectionHeader("节点", "切换节点后重新连接生效。")
                        if (nodes.isEmpty()) Text("暂无可用节点。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        val switchNode = SwitchNodeAction(
                            nodes, context, loading, vpnRuntime, selectedNodeKey, profile, mode, route,
                        )
                        val selected = resolveSelectedNodeKey(nodes, selectedNodeKey.value)
                        nodes.forEach { node ->
                            ModeChip(
                                Modifier.fillMaxWidth(),
                                listOf(node.displayName, node.regionLabel).filter { it.isNotBlank() }.joinToString(" · "),
                                node.nodeKey == selected,
                            ) { switchNode(node.nodeKey) }
                        }
                    }
                    SectionCard {
                        val speed = networkSpeed.value
                        SectionHeader("网络状态", speed.note.ifBlank { "连接后自动检测。" })
                        DetailLine("实际访问速度", speed.actualAccessMbps?.let { "$it Mbps" } ?: "--")
                        DetailLine("检测样本", speed.actualAccessTarget)
                    }
                    if (announcements.isNotEmpty()) {
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = ShowAnnouncementDialogAction(showAnnouncementDialog),
                        ) { Text("查看公告（${announcements.size}）") }
                    }
                }

                Route.PURCHASE -> {
                    val yearly = purchasePlan.value == "YEARLY"
                    val card = CompactCardContent(
                        yearlyPlan = yearly,
                        totalPrice = (if (yearly) 300 else 30) * purchaseQuantity.value,
                        onPlanChange = SetPurchasePlan(purchasePlan),
                        selectedQuantity = purchaseQuantity.value,
                        onQuantityChange = { purchaseQuantity.value = it },
                    )
                    SectionCard { with(card) { invoke() } }
                    SectionCard {
                        SectionHeader("支付方式", "扫码付款后填写交易单号并提交订单。")
                        val alipay = purchasePaymentMethod.value == "ALIPAY"
                        val setPaymentMethod: (String) -> Unit = { purchasePaymentMethod.value = it }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            ModeChip(Modifier.weight(1f), "微信支付", !alipay, PaymentWeChatClick(setPaymentMethod))
                            ModeChip(Modifier.weight(1f), "支付宝", alipay, PaymentAlipayClick(setPaymentMethod))
                        }
                        Image(
                            painterResource(if (alipay) R.drawable.payment_alipay_qr else R.drawable.payment_wechat_qr),
                            contentDescription = if (alipay) "支付宝收款码" else "微信收款码",
                            modifier = Modifier.size(180.dp).align(Alignment.CenterHorizontally),
                        )
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = SaveQrClick(
                                purchasePaymentMethod.value,
                                onSaveAlipayQr = { saveQrImage(context, R.drawable.payment_alipay_qr, "alipay", purchaseNotice, error) },
                                onSaveWeChatQr = { saveQrImage(context, R.drawable.payment_wechat_qr, "wechat", purchaseNotice, error) },
                            ),
                        ) { Text("保存收款码") }
                        InputField("交易单号", purchaseTransactionReference.value, { purchaseTransactionReference.value = it })
                        InputField("备注", purchaseRemark.value, { purchaseRemark.value = it })
                        Button(
                            enabled = idle,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = SubmitRechargeOrderClick(
                                loading, error, purchaseNotice, context, api, purchasePlan, purchaseQuantity,
                                purchasePaymentMethod, purchaseTransactionReference, purchaseRemark, devices, nodes,
                                feedbackItems, rechargeOrders, selectedNodeKey, profile, vpnRuntime, mode, route,
                                hostActivity,
                            ),
                        ) { Text("提交订单") }
                        if (purchaseNotice.value.isNotBlank()) Text(purchaseNotice.value, color = MaterialTheme.colorScheme.primary)
                        Text(supportContact.value.prompt, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    SectionCard {
                        SectionHeader("充值记录", "客服处理后状态会更新。")
                        if (rechargeOrders.isEmpty()) Text("当前还没有充值订单。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        rechargeOrders.forEach { order ->
                            DetailLine("${order.planLabel} × ${order.quantity} · ${order.paymentMethodLabel}", "${order.totalAmount} 元")
                            Text(
                                listOf(order.statusLabel, order.createdAt, order.adminRemark.orEmpty())
                                    .filter { it.isNotBlank() }.joinToString(" · "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                Route.DEVICES -> {
                    SectionHeader("我的设备", "已登录过此账号的设备。")
                    if (devices.isEmpty()) Text("暂无设备记录。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    devices.forEach { device -> SectionCard(deviceCompactCardContent(device)) }
                }

                Route.FEEDBACK -> {
                    SectionCard {
                        SectionHeader("问题反馈", "描述遇到的问题，管理员会尽快处理。")
                        InputField("反馈标题", feedbackTitle.value, FeedbackTitleChange(feedbackTitle))
                        InputField("反馈内容", feedbackContent.value, feedbackContentUpdater(feedbackContent), singleLine = false)
                        Button(
                            enabled = idle,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = FeedbackSubmitAction(
                                feedbackTitle, error, feedbackContent, loading, context, api, devices, nodes,
                                feedbackItems, rechargeOrders, selectedNodeKey, profile, vpnRuntime, mode, route,
                                hostActivity,
                            ),
                        ) { Text("提交反馈") }
                    }
                    SectionCard { FeedbackItemsContent(feedbackItems) }
                }

                Route.PROFILE -> {
                    SectionCard {
                        val account = profile.value
                        SectionHeader("我的账号", "会员信息以服务器为准。")
                        DetailLine("用户名", account?.username.orEmpty())
                        DetailLine("会员等级", account?.membershipLabel.orEmpty(), highlight = true)
                        DetailLine("速度", account?.let { "${it.speedMinMbps} - ${it.speedMaxMbps} Mbps" }.orEmpty())
                        DetailLine("到期时间", account?.membershipExpiresAt ?: "--")
                        DetailLine("账号状态", account?.status.orEmpty())
                        OutlinedButton(enabled = idle, modifier = Modifier.fillMaxWidth(), onClick = refresh) { Text("刷新数据") }
                    }
                    SectionCard {
                        SectionHeader("版本更新", "当前版本 $versionName")
                        OutlinedButton(
                            enabled = !releaseChecking.value,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = ReleaseCheckAction(
                                versionName, versionCode, releaseChecking, releaseNotice, api, releaseCenter, releaseInfo,
                                promptedReleaseVersion, releaseDialogState, hostActivity, error, loading,
                            ),
                        ) { Text(if (releaseChecking.value) "正在检查..." else "检查更新") }
                        if (releaseNotice.value.isNotBlank()) Text(releaseNotice.value)
                    }
                    Button(
                        enabled = idle,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = LogoutClick(
                            loading, error, context, feedbackItems, rechargeOrders, nodes, devices, vpnRuntime, profile,
                            mode, route, api, selectedNodeKey, purchaseNotice, hostActivity,
                        ),
                    ) { Text("退出登录") }
                }
            }
            if (route.value != Route.LOGIN && route.value != Route.REGISTER) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    listOf(
                        Route.HOME to "首页", Route.PURCHASE to "购买", Route.DEVICES to "设备",
                        Route.FEEDBACK to "反馈", Route.PROFILE to "我的",
                    ).forEach { (target, label) ->
                        TextButton(onClick = routeNavigationClick(navigate, target)) {
                            Text(label, fontWeight = if (route.value == target) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
        }
    }

    if (showAnnouncementDialog.value) {
        AlertDialog(
            onDismissRequest = { showAnnouncementDialog.value = false },
            confirmButton = { TextButton(onClick = { showAnnouncementDialog.value = false }) { Text("关闭") } },
            title = { Text("系统公告") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    announcements.sortedByDescending { it.pinned }.forEach {
                        Text(it.title, fontWeight = FontWeight.SemiBold)
                        Text(it.content)
                        if (it.publishedAt.isNotBlank()) Text(it.publishedAt, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
    if (showStartupPopupDialog.value) {
        val dismiss = {
            dismissedStartupPopupKey.value = startupPopupKey(startupPopup.value)
            showStartupPopupDialog.value = false
        }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("知道了") } },
            title = { Text(startupPopup.value.title) },
            text = { Text(startupPopup.value.content) },
        )
    }
    val release = releaseDialogState.value
    if (release.visible) {
        val close = { releaseDialogState.value = release.copy(visible = false) }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(release.title.ifBlank { "版本更新" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("版本：${release.version}")
                    if (release.message.isNotBlank()) Text(release.message)
                    if (release.phase == ReleaseDialogPhase.DOWNLOADING) {
                        Text("下载进度：${release.progressPercent?.let { "$it%" } ?: "${release.downloadedBytes} 字节"}")
                    }
                }
            },
            confirmButton = {
                when (release.phase) {
                    ReleaseDialogPhase.AVAILABLE -> TextButton(
                        onClick = ReleaseDownloadAction(
                            releaseInfo, releaseNotice, downloadingRelease, context, activeReleaseDownloadId,
                            completedReleaseDownloadId, releaseDialogState, error,
                        ),
                    ) { Text("立即下载") }
                    ReleaseDialogPhase.COMPLETED -> TextButton(
                        onClick = { installDownloadedRelease(error, context, completedReleaseDownloadId.value) },
                    ) { Text("立即安装") }
                    else -> TextButton(onClick = ReleaseOpenPageAction(releaseInfo, releaseCenter, error, context)) {
                        Text("打开发布页")
                    }
                }
            },
            dismissButton = {
                Row {
                    if (release.phase == ReleaseDialogPhase.AVAILABLE) {
                        TextButton(onClick = ReleaseOpenPageAction(releaseInfo, releaseCenter, error, context)) {
                            Text("打开发布页")
                        }
                    }
                    TextButton(onClick = close) { Text("关闭") }
                }
            },
        )
    }
}

@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun InputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    secret: Boolean = false,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

private fun statusLabel(status: VpnStatus): String = when (status) {
    VpnStatus.READY -> "准备就绪"
    VpnStatus.CONNECTING -> "正在连接"
    VpnStatus.CONNECTED -> "已连接"
    VpnStatus.DISCONNECTING -> "正在断开"
    VpnStatus.DISCONNECTED -> "未连接"
    VpnStatus.ERROR -> "连接异常"
}

/** Saves a QR drawable into the device's pictures through MediaStore and reports how it went. */
private fun saveQrImage(
    context: Context,
    drawableId: Int,
    name: String,
    notice: MutableState<String>,
    error: MutableState<String>,
) {
    runCatching {
        val bitmap = BitmapFactory.decodeResource(context.resources, drawableId) ?: error("收款码图片读取失败。")
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "payment_${name}_qr.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("相册不可用。")
        resolver.openOutputStream(uri)?.use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            ?: error("相册不可用。")
    }.onSuccess {
        notice.value = "收款码已保存到相册。"
    }.onFailure {
        error.value = "保存收款码失败：${it.message ?: "请稍后重试。"}"
    }
}
