package com.example.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.camera.core.ImageProxy

/**
 * Decodes the JPEG held in the first plane and turns it upright. Must run before the image is
 * closed.
 */
fun imageProxyToBitmap(image: ImageProxy): Bitmap {
    val buffer = image.planes[0].buffer
    buffer.rewind()
    val bytes = ByteArray(buffer.remaining())
    buffer.get(bytes)
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    val rotation = image.imageInfo.rotationDegrees
    if (rotation == 0) return decoded
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}

/**
 * A plain outdoor scene (sky, ground and sun) that stands in for a camera frame when there is no
 * camera to capture from.
 */
fun createSimulatedSceneBitmap(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val horizon = height * 0.6f

    paint.color = 0xFF7DD3FC.toInt()
    canvas.drawRect(0f, 0f, width.toFloat(), horizon, paint)
    paint.color = 0xFF4D7C0F.toInt()
    canvas.drawRect(0f, horizon, width.toFloat(), height.toFloat(), paint)
    paint.color = 0xFFFBBF24.toInt()
    val shortSide = minOf(width, height)
    canvas.drawCircle(width * 0.75f, horizon * 0.35f, shortSide * 0.08f, paint)
    return bitmap
}
