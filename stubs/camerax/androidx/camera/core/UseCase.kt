// Stand-in for CameraX written for this project, not the real library: the common base of the
// use cases the app binds (Preview, ImageCapture). ProcessCameraProvider marks them bound.
package androidx.camera.core

abstract class UseCase {
    internal var isBound = false
        private set

    internal fun bind() {
        isBound = true
        onBound()
    }

    internal fun unbind() {
        isBound = false
        onUnbound()
    }

    internal open fun onBound() {}

    internal open fun onUnbound() {}
}

/** The colour of every frame the stand-in "sees": its preview surface and captured images. */
internal const val STAND_IN_FRAME_COLOR = 0xFF5B6B7C.toInt()
