package com.wellanex.vpn.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.wellanex.vpn.android.data.AppConfig
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.ui.screens.VpnClientApp
import com.wellanex.vpn.android.ui.theme.WellaNexVpnTheme

/** The setting that points the API client at another address than AppConfig's default. */
const val API_BASE_URL_PROPERTY = "wellanex.api.baseUrl"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = BackendApi(System.getProperty(API_BASE_URL_PROPERTY) ?: AppConfig.DEFAULT_API_BASE_URL)
        setContent { WellaNexVpnTheme { VpnClientApp(this, api) } }
    }
}
