package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Passes the raw input on, with no trimming or validation here.
 */
private class FeedbackTitleChange(
    private val feedbackTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setFeedbackTitle(feedbackTitle, it)
    }
}
