/*
 * Key function that ignores its item and always returns null.
 */
package com.example.ui.screens

object GalleryScreenNullKey : (Any?) -> Nothing?
{override fun invoke(item: Any?) = null}
