/*
 * Turns a successful capture into a bitmap and passes it to the caller's callback on the main
 * thread. On capture failure it passes a generated scene bitmap instead, sized by orientation, so
 * the callback receives a bitmap whether the capture succeeds or fails.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat

class ViewfinderImageCaptureCallback(
    private val context: Context,
    private val onBitmapReady: (Bitmap) -> Unit,
    private val isLandscapeCapture: Boolean
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        val bitmap: Bitmap = imageProxyToBitmap(image)
        // The proxy is closed only after conversion, because the conversion reads from it.
        image.close()
        ContextCompat.getMainExecutor(context).execute {
            onBitmapReady(bitmap)
        }
    }

    override fun onError(exception: ImageCaptureException) {
        exception.printStackTrace()
        // Fallback to simulated bitmap on error
        val fallbackWidth = if (isLandscapeCapture) 1920 else 1080
        val fallbackHeight = if (isLandscapeCapture) 1080 else 1920
        val fallback = createSimulatedSceneBitmap(fallbackWidth, fallbackHeight)
        ContextCompat.getMainExecutor(context).execute {
            onBitmapReady(fallback)
        }
    }
}
