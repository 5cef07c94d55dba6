/*
 * Holds the app's fixed color palette, pairing strong tones with soft variants, and maps urgency
 * codes to a color.
 */
package com.zenveria.lakousante.ui

import androidx.compose.ui.graphics.Color

object Ls {
    val Leaf = Color(0xFF0F6B47)
    val LeafDark = Color(0xFF0C3B2A)
    val LeafSoft = Color(0xFFE7F3EC)
    val Sun = Color(0xFFF5C518)
    val SunSoft = Color(0xFFFFF5D2)
    val Red = Color(0xFFD21034)
    val RedSoft = Color(0xFFFDEBEE)
    val Amber = Color(0xFFB65F00)
    val AmberSoft = Color(0xFFFFF0DC)
    val Blue = Color(0xFF00209F)
    val BlueSoft = Color(0xFFE9EDFB)
    val Ink = Color(0xFF12211A)
    val Muted = Color(0xFF66736B)

    /**
     * Only these three codes get a distinct color; e.g. "refer_24h" yields Amber, and any other
     * string falls back to Leaf.
     */
    fun urgencyColor(u: String): Color = when (u) {
        "refer_now" -> Red
        "refer_24h" -> Amber
        "follow_up" -> Blue
        else -> Leaf
    }
}
