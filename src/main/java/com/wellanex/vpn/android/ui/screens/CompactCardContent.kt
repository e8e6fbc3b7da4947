/*
 * Renders the plan and quantity picker of a purchase card from values the caller passes in.
 * Changes are reported only through onPlanChange and onQuantityChange. The class keeps no state of
 * its own, so each recomposition shows whatever the caller last passed. Click handlers come from
 * helper functions that receive the callback and, for quantity, the current count.
 */
package com.wellanex.vpn.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Drawn inside a column with `with(card) { invoke() }`. totalPrice is shown as passed in and is
 * never derived from the plan or quantity here.
 */
internal class CompactCardContent(
    private val yearlyPlan: Boolean,
    private val totalPrice: Int,
    private val onPlanChange: (String) -> Unit,
    private val selectedQuantity: Int,
    private val onQuantityChange: (Int) -> Unit,
) {
    @Composable
    fun ColumnScope.invoke() {
        SectionHeader(
            title = "套餐选择",
            subtitle = "月卡 30 元 / 年卡 300 元，购买数量最多支持 12 份。"
        )
        // Both chips take equal width through weight(1f), and exactly one is selected, because one
        // uses yearlyPlan and the other its negation.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ModeChip(
                modifier = Modifier.weight(1f),
                text = "月卡",
                selected = !yearlyPlan,
                onClick = monthlyPlanClick(onPlanChange)
            )
            ModeChip(
                modifier = Modifier.weight(1f),
                text = "年卡",
                selected = yearlyPlan,
                onClick = yearlyPlanClick(onPlanChange)
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled when the quantity is 1, so the lower bound is kept by the button state: at
            // 2 one press is allowed, then the button greys out once the caller passes 1 back.
            OutlinedButton(
                onClick = decrementQuantityClick(onQuantityChange, selectedQuantity),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                enabled = selectedQuantity > 1
            ) { Text("-1") }
            Text(
                text = "数量 $selectedQuantity",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            // Disabled at 12, the cap stated in the subtitle: at 11 one press is allowed, and once
            // the caller passes 12 back the button is disabled.
            OutlinedButton(
                onClick = incrementQuantityClick(onQuantityChange, selectedQuantity),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                enabled = selectedQuantity < 12
            ) { Text("+1") }
        }
        Spacer(Modifier.height(10.dp))
        // Both lines read constructor values directly; the plan label follows yearlyPlan and the
        // total is printed with the yuan suffix.
        DetailLine(label = "当前套餐", value = if (yearlyPlan) "年卡" else "月卡")
        DetailLine(label = "支付总额", value = "$totalPrice 元", highlight = true)
    }
}
