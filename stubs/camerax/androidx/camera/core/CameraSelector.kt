// Stand-in for CameraX written for this project, not the real library: it holds only the members
// the app calls. There is no camera device behind it; the selector only carries the chosen lens.
package androidx.camera.core

class CameraSelector private constructor(internal val lensFacing: Int) {

    class Builder {
        private var lensFacing = LENS_FACING_BACK

        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }

        fun build(): CameraSelector = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}
