// Stand-in for CameraX written for this project, not the real library: it holds only the members
// the app calls. The camera device is not rebuilt, so a bound Camera has no lens to drive.
package androidx.camera.core

class Camera internal constructor() {
    val cameraControl = CameraControl()
}

class CameraControl internal constructor() {
    fun startFocusAndMetering(action: FocusMeteringAction) {
        // No lens sits behind the stand-in, so there is nothing to focus or meter.
    }
}

class FocusMeteringAction private constructor(internal val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build(): FocusMeteringAction = FocusMeteringAction(point)
    }
}

/** A point on the preview, normalised to 0..1 of its width and height. */
class MeteringPoint internal constructor(internal val x: Float, internal val y: Float)

class MeteringPointFactory internal constructor(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float): MeteringPoint = MeteringPoint(x / width, y / height)
}
