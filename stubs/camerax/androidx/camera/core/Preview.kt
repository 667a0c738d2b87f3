// Stand-in for CameraX written for this project, not the real library: it holds only the members
// the app calls. While bound, the preview fills its surface with one plain colour instead of a
// camera stream.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider?.onStreamChanged(false)
        surfaceProvider = provider
        provider?.onStreamChanged(isBound)
    }

    override fun onBound() {
        surfaceProvider?.onStreamChanged(true)
    }

    override fun onUnbound() {
        surfaceProvider?.onStreamChanged(false)
    }

    /** Where the preview draws; PreviewView hands one out. */
    class SurfaceProvider internal constructor(internal val onStreamChanged: (streaming: Boolean) -> Unit)

    class Builder {
        fun build(): Preview = Preview()
    }
}
