/*
 * Turns an item-based span function into the index-based form a lazy grid span callback takes,
 * resolving each index through items; an index outside items throws.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemSpanLookup(private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan, private val items: List<Any>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(gridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(gridItemSpanScope, items[index])
    }
}
