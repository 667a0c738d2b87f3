/*
 * Turns an item-based content-type function into an index lookup over items.
 */
package com.example.ui.screens

class GridItemContentTypeLookup(private val contentType: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
