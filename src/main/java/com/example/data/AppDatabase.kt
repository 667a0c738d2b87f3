package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.model.GeoPhoto

/**
 * There are no migrations, so raising the version wipes all stored photos.
 */
@Database(entities = [GeoPhoto::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun geoPhotoDao(): GeoPhotoDao

    companion object {
        /**
         * A value written under the lock is seen by threads reading without it.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the cached database from holding an Activity.
                // Checked again under the lock, so a thread that waited reuses the first build.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "gps_camera_database"
                )
                .fallbackToDestructiveMigration()
                .build().also { INSTANCE = it }
            }
        }
    }
}
