/*
 * Stores geotagged photos as JPEG files, each with a 320-pixel-wide thumbnail, under the app's
 * private files directory, and records each one through the DAO. Reads come back as DAO flows,
 * while every write and single lookup runs on the IO dispatcher. Saving writes both files before
 * inserting the row that points at them, and deleting removes the files before the row.
 */
package com.example.data

import android.content.Context
import android.graphics.Bitmap
import com.example.model.GeoPhoto
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class GeoPhotoRepository(
    private val context: Context,
    private val dao: GeoPhotoDao
) {
    val allPhotos: Flow<List<GeoPhoto>> = dao.getAllPhotos()
    val photoCount: Flow<Int> = dao.getPhotoCount()

    /**
     * A blank or whitespace-only query falls back to the full list; otherwise the trimmed text
     * goes to the DAO search.
     */
    fun searchPhotos(query: String): Flow<List<GeoPhoto>> {
        if (query.isBlank()) {
            return dao.getAllPhotos()
        }
        return dao.searchPhotos(query.trim())
    }

    suspend fun getPhotoById(id: Long): GeoPhoto? {
        return withContext(Dispatchers.IO) {
            dao.getPhotoById(id)
        }
    }

    suspend fun saveStampedPhoto(
        bitmap: Bitmap,
        photo: GeoPhoto
    ): Long {
        return withContext(Dispatchers.IO) {
            val photoDir = File(context.filesDir, "gps_photos")
            if (!photoDir.exists()) photoDir.mkdirs()

            val timestampStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(photo.timestamp))
            // The suffix is the current millisecond clock modulo 10000 (0 to 9999), so two saves
            // stamped in the same second usually get distinct names.
            val photoFile = File(photoDir, "GPS_${timestampStr}_${System.currentTimeMillis() % 10000}.jpg")

            FileOutputStream(photoFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outputStream)
            }

            // Generate thumbnail
            val thumbDir = File(context.filesDir, "gps_thumbs")
            if (!thumbDir.exists()) thumbDir.mkdirs()

            val thumbFile = File(thumbDir, "thumb_${photoFile.name}")

            val targetWidth = 320
            val aspectRatio = bitmap.height.toFloat() / bitmap.width.toFloat()
            // Height keeps the aspect ratio but has a floor of 180. A 4000x3000 image gives
            // 320x240, while 1000x400 gives 128, which is raised to 180.
            val targetHeight = (targetWidth * aspectRatio).toInt().coerceAtLeast(180)
            val thumbBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)

            FileOutputStream(thumbFile).use { outputStream ->
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            }

            // Save into database
            val dbEntry = photo.copy(
                filePath = photoFile.absolutePath,
                thumbnailPath = thumbFile.absolutePath,
                width = bitmap.width,
                height = bitmap.height,
                fileSizeBytes = photoFile.length()
            )
            // The row is inserted only after both files are written, and its Long result is
            // returned to the caller.
            dao.insertPhoto(dbEntry)
        }
    }

    suspend fun updateCustomNote(photoId: Long, note: String) {
        withContext(Dispatchers.IO) {
            // If no row has this id, nothing is updated.
            val photo = dao.getPhotoById(photoId)
            if (photo != null) {
                dao.updatePhoto(photo.copy(customNote = note))
            }
        }
    }

    suspend fun deletePhoto(photo: GeoPhoto) {
        withContext(Dispatchers.IO) {
            try {
                val file = File(photo.filePath)
                if (file.exists()) file.delete()
                photo.thumbnailPath?.let {
                    val thumbFile = File(it)
                    if (thumbFile.exists()) thumbFile.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This runs even when deleting a file throws, because that exception is only printed.
            dao.deletePhoto(photo)
        }
    }
}
