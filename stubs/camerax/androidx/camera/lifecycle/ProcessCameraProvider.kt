// Stand-in for CameraX written for this project, not the real library: it holds only the members
// the app calls. The provider is ready at once, so getInstance returns a completed Future.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class ProcessCameraProvider private constructor() {
    private val boundUseCases = mutableListOf<UseCase>()

    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase
    ): Camera {
        for (useCase in useCases) {
            if (useCase !in boundUseCases) {
                boundUseCases += useCase
                useCase.bind()
            }
        }
        return Camera()
    }

    fun unbindAll() {
        boundUseCases.forEach { it.unbind() }
        boundUseCases.clear()
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        fun getInstance(context: Context): Future<ProcessCameraProvider> =
            CompletableFuture.completedFuture(instance)
    }
}
