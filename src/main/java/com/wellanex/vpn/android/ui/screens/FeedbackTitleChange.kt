/*
 * Callback that stores each edited title string in the shared Compose state it wraps.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState

internal class FeedbackTitleChange(
    private val feedbackTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        feedbackTitle.value = value
    }
}
