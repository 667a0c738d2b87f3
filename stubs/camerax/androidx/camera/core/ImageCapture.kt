// Stand-in for CameraX written for this project, not the real library: it holds only the members
// the app calls. The camera device is not rebuilt: a capture hands the callback one plain JPEG
// frame of the requested size, so the app's own conversion, stamping and saving run on it.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ImageCapture private constructor(
    private val targetResolution: Size,
    var flashMode: Int
) : UseCase() {

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        if (!isBound) {
            executor.execute { callback.onError(ImageCaptureException("Not bound to a camera")) }
            return
        }
        executor.execute {
            val frame = Bitmap.createBitmap(targetResolution.width, targetResolution.height, Bitmap.Config.ARGB_8888)
            frame.eraseColor(STAND_IN_FRAME_COLOR)
            val jpeg = ByteArrayOutputStream()
            frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)
            frame.recycle()
            callback.onCaptureSuccess(JpegImageProxy(ByteBuffer.wrap(jpeg.toByteArray())))
        }
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {
            image.close()
        }

        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder {
        private var targetResolution = Size(1080, 1920)
        private var flashMode = FLASH_MODE_OFF

        fun setTargetResolution(resolution: Size): Builder = apply { targetResolution = resolution }

        fun setFlashMode(flashMode: Int): Builder = apply { this.flashMode = flashMode }

        fun build(): ImageCapture = ImageCapture(targetResolution, flashMode)
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
    }
}

class ImageCaptureException(message: String) : Exception(message)

/** The frame is already upright, so it carries no rotation. */
private class JpegImageProxy(jpeg: ByteBuffer) : ImageProxy {
    private var closed = false
    private val plane = object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer
            get() {
                check(!closed) { "Image is already closed" }
                return jpeg
            }
    }

    override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    override fun close() {
        closed = true
    }
}
