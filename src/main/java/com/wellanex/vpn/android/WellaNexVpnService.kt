package com.wellanex.vpn.android

import android.net.VpnService

class WellaNexVpnService : VpnService()
