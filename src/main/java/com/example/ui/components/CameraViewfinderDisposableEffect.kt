/*
 * Tears down camera use when a Compose effect leaves. It unbinds all use cases if the camera
 * provider is already available, shuts down the camera executor, and clears the shared state so
 * observers see no bound camera.
 */
package com.example.ui.components

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

class CameraViewfinderDisposableEffect(
    private val context: Context,
    private val cameraExecutor: ExecutorService,
    private val boundCamera: MutableState<Camera?>,
    private val isCameraBound: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            val cpFuture = ProcessCameraProvider.getInstance(context)
            // Only a finished future is read, so dispose does not wait for the provider; if it is
            // still pending, nothing is unbound.
            if (cpFuture.isDone) {
                cpFuture.get().unbindAll()
            }
        } catch (e: Exception) {
            // Safe disposal
        }
        cameraExecutor.shutdown()
        boundCamera.value = null
        isCameraBound.value = false
    }
}
