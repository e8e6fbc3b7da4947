/*
 * Renders a feedback history section inside a column: a section header, then either an empty-state
 * message or, for each snapshot in list order, its title, content, status, an optional admin reply
 * and a timestamp. Spacers separate the lines, with the largest gap used only between items.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellanex.vpn.android.data.FeedbackSnapshot

@Composable
internal fun ColumnScope.FeedbackItemsContent(feedbackItems: List<FeedbackSnapshot>) {
    SectionHeader("反馈记录", "管理员回复后会显示在这里。")
    if (feedbackItems.isEmpty()) {
        Text("当前还没有反馈记录。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        // The 12.dp spacer is added only before the second and later items, so no gap appears
        // above the first one.
        feedbackItems.forEachIndexed { index, item ->
            if (index > 0) {
                Spacer(modifier = Modifier.height(12.dp))
            }
            Text(item.title.ifBlank { "未命名反馈" }, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(4.dp))
            Text(item.content, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.height(6.dp))
            Text("状态：${item.status}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The reply block and its spacer appear only when adminReply is neither null nor
            // blank.
            item.adminReply.takeIf { !it.isNullOrBlank() }?.let {
                Spacer(modifier = Modifier.height(4.dp))
                Text("管理员回复：$it", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Prefer the last update time, falling back to the creation time.
            val timestamp = item.updatedAt.ifBlank { item.createdAt }
            // If both updatedAt and createdAt are blank, the timestamp is empty and neither the
            // spacer nor the text is shown.
            if (timestamp.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(timestamp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
