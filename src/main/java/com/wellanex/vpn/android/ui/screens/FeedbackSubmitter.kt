/*
 * Submits the feedback form by reading the title and content states, trimming both, and calling
 * the backend on the IO dispatcher.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.runtime.MutableState
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.android.data.FeedbackSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the trimmed feedback title and content on the IO dispatcher. */
internal suspend fun submitFeedback(
    api: BackendApi,
    token: String,
    feedbackTitle: MutableState<String>,
    feedbackContent: MutableState<String>,
): FeedbackSnapshot = withContext(Dispatchers.IO) {
    // Trimming happens only for the request; the title and content states keep the whitespace the
    // user typed.
    api.submitFeedback(token, feedbackTitle.value.trim(), feedbackContent.value.trim())
}
