package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

/** Change handler for the feedback content text field. */
internal fun feedbackContentUpdater(feedbackContent: MutableState<String>): (String) -> Unit = {
    feedbackContent.value = it
}
