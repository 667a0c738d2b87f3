/*
 * Adapts a per-item span lambda to the lazy grid's index-based span callback, calling it with the
 * grid's scope on items[i].
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GalleryScreenItemSpan<T> (
    private val span: (
            LazyGridItemSpanScope.(T) -> GridItemSpan
    ),
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan
{override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope,items[i])}
