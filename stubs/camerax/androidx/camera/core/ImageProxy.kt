// Stand-in for CameraX written for this project, not the real library: an image handed to
// ImageCapture.OnImageCapturedCallback, with only the members the app reads.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy {
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}
