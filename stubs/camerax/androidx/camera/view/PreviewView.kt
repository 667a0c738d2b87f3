// Stand-in for CameraX written for this project, not the real library: it holds only the members
// the app calls. It is a plain View, black until a bound Preview streams, then one plain colour.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.STAND_IN_FRAME_COLOR

class PreviewView(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.BLACK)
    }

    val surfaceProvider = Preview.SurfaceProvider { streaming ->
        setBackgroundColor(if (streaming) STAND_IN_FRAME_COLOR else Color.BLACK)
    }

    val meteringPointFactory: MeteringPointFactory
        get() = MeteringPointFactory(width.toFloat(), height.toFloat())
}
