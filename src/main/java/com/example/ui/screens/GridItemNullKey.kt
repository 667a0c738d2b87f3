/*
 * Key function that ignores its item and always returns null.
 */
package com.example.ui.screens

object GridItemNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
