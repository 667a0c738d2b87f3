/*
 * Turns an item-based key function into an index lookup over items.
 */
package com.example.ui.screens

class GridItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
