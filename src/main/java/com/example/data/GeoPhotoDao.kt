/*
 * Room DAO over the geo_photos table. Flow queries emit again whenever the table changes, and the
 * suspend functions perform one-off reads and writes.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.model.GeoPhoto
import kotlinx.coroutines.flow.Flow

@Dao
interface GeoPhotoDao {

    /**
     * Newest photos come first.
     */
    @Query("SELECT * FROM geo_photos ORDER BY timestamp DESC")
    fun getAllPhotos(): Flow<List<GeoPhoto>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM geo_photos WHERE id = :id LIMIT 1")
    suspend fun getPhotoById(id: Long): GeoPhoto?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhoto(photo: GeoPhoto): Long

    @Update
    suspend fun updatePhoto(photo: GeoPhoto)

    @Delete
    suspend fun deletePhoto(photo: GeoPhoto)

    /**
     * An id with no matching row deletes nothing.
     */
    @Query("DELETE FROM geo_photos WHERE id = :id")
    suspend fun deletePhotoById(id: Long)

    @Query("SELECT COUNT(*) FROM geo_photos")
    fun getPhotoCount(): Flow<Int>

    /**
     * Wrapping the query in % matches substrings, so an empty query returns every row.
     */
    @Query("SELECT * FROM geo_photos WHERE address LIKE '%' || :query || '%' OR locality LIKE '%' || :query || '%' OR city LIKE '%' || :query || '%' ORDER BY timestamp DESC")
    fun searchPhotos(query: String): Flow<List<GeoPhoto>>
}
