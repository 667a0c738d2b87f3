/*
 * Turns a grid index into the key computed for items[i].
 */
package com.example.ui.screens

class GalleryScreenItemKey<T> (
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any
{override fun invoke(i: Int) = key(items[i])}
