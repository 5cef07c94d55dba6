/*
 * Renders one visit row of a lazy list, binding the visit at index to a click callback for
 * VisitRow.
 */
package com.zenveria.lakousante.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenveria.lakousante.Visit

@Composable
internal fun LazyItemScope.HomeVisitItem(index: Int, items: List<Visit>, onOpen: (Visit) -> Unit) {
    val v = items[index]
    // Keyed on onOpen and the visit, so the same lambda survives recomposition until either
    // changes.
    val open = remember(onOpen, v) { { onOpen(v) } }
    VisitRow(v, open)
}
