/*
 * Builds a click handler reporting selectedQuantity plus one; 3 gives 4.
 */
package com.wellanex.vpn.android.ui.screens

fun incrementQuantityClick(onQuantityChange: (Int) -> Unit, selectedQuantity: Int): () -> Unit {
    return { onQuantityChange(selectedQuantity + 1) }
}
