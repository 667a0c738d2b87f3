/*
 * Maps a gallery grid index to the content type of items[i].
 */
package com.example.ui.screens

class GalleryScreenItemContentType<T> (
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any?
{override fun invoke(i: Int) = contentType(items[i])}
