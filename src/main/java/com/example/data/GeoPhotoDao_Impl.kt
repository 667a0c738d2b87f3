/*
 * Stores GeoPhoto records in the SQLite table geo_photos through Room, turning each of the 35
 * entity properties into a column and back. The constructor builds three statement adapters once.
 * The suspend insert, update and delete methods pass them a connection inside a Room write
 * transaction, while deletePhotoById prepares its own statement. Reads come in two forms:
 * getPhotoById runs once on a read-only connection, while getAllPhotos, searchPhotos and
 * getPhotoCount return Flows that re-run their query whenever Room marks geo_photos as changed, so
 * a write to the table makes them emit a fresh result. Each read closes its prepared statement
 * before returning, even when mapping throws.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.model.GeoPhoto

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements GeoPhotoDao over one RoomDatabase. After construction it holds no mutable state: the
 * database and the three adapters are assigned once in init and shared by every call. Each method
 * gets its connection from Room per call and does not keep one.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class GeoPhotoDao_Impl(
  __db: RoomDatabase,
) : GeoPhotoDao {
  /**
   * The source of connections for every query; performSuspending and createFlow both receive it,
   * so Room can choose the connection and manage transactions and table invalidation.
   */
  private val __db: RoomDatabase

  /**
   * Writes a full row with INSERT OR REPLACE, so an entity whose non-zero id already exists
   * overwrites that row instead of failing.
   */
  private val __insertAdapterOfGeoPhoto: EntityInsertAdapter<GeoPhoto>

  /**
   * Removes the row whose id equals the entity's id; no other property of the entity is read.
   */
  private val __deleteAdapterOfGeoPhoto: EntityDeleteOrUpdateAdapter<GeoPhoto>

  /**
   * Rewrites all 35 columns of the row whose id equals the entity's id. OR ABORT means a
   * constraint violation stops the statement and surfaces as an error.
   */
  private val __updateAdapterOfGeoPhoto: EntityDeleteOrUpdateAdapter<GeoPhoto>
  /**
   * The SQL text of each adapter and the order of its bind calls must be edited together, because
   * placeholders are filled by position, not by column name.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfGeoPhoto = object : EntityInsertAdapter<GeoPhoto>() {
      // An id of 0 is stored as NULL so SQLite assigns a new row id
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `geo_photos` (`id`,`filePath`,`thumbnailPath`,`timestamp`,`latitude`,`longitude`,`altitudeMeters`,`accuracyMeters`,`address`,`locality`,`city`,`state`,`country`,`postalCode`,`temperatureC`,`weatherCondition`,`humidityPercent`,`windSpeedKmh`,`azimuthDegrees`,`headingCardinal`,`templateName`,`customNote`,`width`,`height`,`fileSizeBytes`,`deviceModel`,`deviceManufacturer`,`osVersion`,`batteryPercent`,`pitchDegrees`,`rollDegrees`,`speedKmh`,`cameraLens`,`barometricPressureHpa`,`hardwareSummary`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder n receives the nth column in createQuery's list, so these 35 binds follow that
      // list exactly; adding or reordering a column means shifting every later index. Only
      // thumbnailPath may be null, so it alone is checked before binding.
      protected override fun bind(statement: SQLiteStatement, entity: GeoPhoto) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.filePath)
        // bindText takes a non-null String, so a null path is written explicitly as SQL NULL; the
        // readers below test isNull on this column to give null back.
        if (entity.thumbnailPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, entity.thumbnailPath)
        }
        // timestamp is the sort key of getAllPhotos and searchPhotos, which list larger values
        // first.
        statement.bindLong(4, entity.timestamp)
        statement.bindDouble(5, entity.latitude)
        statement.bindDouble(6, entity.longitude)
        statement.bindDouble(7, entity.altitudeMeters)
        // Float properties are widened to Double for storage and narrowed with toFloat when read,
        // which restores the same Float: 4.7f is stored as 4.699999809265137 and reads back as
        // 4.7f.
        statement.bindDouble(8, entity.accuracyMeters.toDouble())
        statement.bindText(9, entity.address)
        statement.bindText(10, entity.locality)
        statement.bindText(11, entity.city)
        statement.bindText(12, entity.state)
        statement.bindText(13, entity.country)
        statement.bindText(14, entity.postalCode)
        statement.bindDouble(15, entity.temperatureC.toDouble())
        statement.bindText(16, entity.weatherCondition)
        // Int properties are stored as 64-bit integers; reading them back with getLong().toInt()
        // keeps the value, because it started within Int range.
        statement.bindLong(17, entity.humidityPercent.toLong())
        statement.bindDouble(18, entity.windSpeedKmh.toDouble())
        statement.bindDouble(19, entity.azimuthDegrees.toDouble())
        statement.bindText(20, entity.headingCardinal)
        statement.bindText(21, entity.templateName)
        statement.bindText(22, entity.customNote)
        statement.bindLong(23, entity.width.toLong())
        statement.bindLong(24, entity.height.toLong())
        statement.bindLong(25, entity.fileSizeBytes)
        statement.bindText(26, entity.deviceModel)
        statement.bindText(27, entity.deviceManufacturer)
        statement.bindText(28, entity.osVersion)
        statement.bindLong(29, entity.batteryPercent.toLong())
        statement.bindDouble(30, entity.pitchDegrees.toDouble())
        statement.bindDouble(31, entity.rollDegrees.toDouble())
        statement.bindDouble(32, entity.speedKmh.toDouble())
        statement.bindText(33, entity.cameraLens)
        statement.bindDouble(34, entity.barometricPressureHpa.toDouble())
        statement.bindText(35, entity.hardwareSummary)
      }
    }
    // The delete adapter needs only the key, so a caller may pass an entity whose other properties
    // are out of date.
    this.__deleteAdapterOfGeoPhoto = object : EntityDeleteOrUpdateAdapter<GeoPhoto>() {
      protected override fun createQuery(): String = "DELETE FROM `geo_photos` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GeoPhoto) {
        statement.bindLong(1, entity.id)
      }
    }
    // The update adapter binds 36 values: the 35 columns in the same order as the insert adapter,
    // then the id again for the WHERE clause.
    this.__updateAdapterOfGeoPhoto = object : EntityDeleteOrUpdateAdapter<GeoPhoto>() {
      // id appears in both SET and WHERE, and both take entity.id, so the row keeps its key; when
      // no row has that id, zero rows change and no error is raised.
      protected override fun createQuery(): String = "UPDATE OR ABORT `geo_photos` SET `id` = ?,`filePath` = ?,`thumbnailPath` = ?,`timestamp` = ?,`latitude` = ?,`longitude` = ?,`altitudeMeters` = ?,`accuracyMeters` = ?,`address` = ?,`locality` = ?,`city` = ?,`state` = ?,`country` = ?,`postalCode` = ?,`temperatureC` = ?,`weatherCondition` = ?,`humidityPercent` = ?,`windSpeedKmh` = ?,`azimuthDegrees` = ?,`headingCardinal` = ?,`templateName` = ?,`customNote` = ?,`width` = ?,`height` = ?,`fileSizeBytes` = ?,`deviceModel` = ?,`deviceManufacturer` = ?,`osVersion` = ?,`batteryPercent` = ?,`pitchDegrees` = ?,`rollDegrees` = ?,`speedKmh` = ?,`cameraLens` = ?,`barometricPressureHpa` = ?,`hardwareSummary` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GeoPhoto) {
        // Placeholder 1 is the SET id and must carry the same value as placeholder 36, or the
        // update would move the row to a different key.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.filePath)
        if (entity.thumbnailPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, entity.thumbnailPath)
        }
        statement.bindLong(4, entity.timestamp)
        statement.bindDouble(5, entity.latitude)
        statement.bindDouble(6, entity.longitude)
        statement.bindDouble(7, entity.altitudeMeters)
        statement.bindDouble(8, entity.accuracyMeters.toDouble())
        statement.bindText(9, entity.address)
        statement.bindText(10, entity.locality)
        statement.bindText(11, entity.city)
        statement.bindText(12, entity.state)
        statement.bindText(13, entity.country)
        statement.bindText(14, entity.postalCode)
        statement.bindDouble(15, entity.temperatureC.toDouble())
        statement.bindText(16, entity.weatherCondition)
        statement.bindLong(17, entity.humidityPercent.toLong())
        statement.bindDouble(18, entity.windSpeedKmh.toDouble())
        statement.bindDouble(19, entity.azimuthDegrees.toDouble())
        statement.bindText(20, entity.headingCardinal)
        statement.bindText(21, entity.templateName)
        statement.bindText(22, entity.customNote)
        statement.bindLong(23, entity.width.toLong())
        statement.bindLong(24, entity.height.toLong())
        statement.bindLong(25, entity.fileSizeBytes)
        statement.bindText(26, entity.deviceModel)
        statement.bindText(27, entity.deviceManufacturer)
        statement.bindText(28, entity.osVersion)
        statement.bindLong(29, entity.batteryPercent.toLong())
        statement.bindDouble(30, entity.pitchDegrees.toDouble())
        statement.bindDouble(31, entity.rollDegrees.toDouble())
        statement.bindDouble(32, entity.speedKmh.toDouble())
        statement.bindText(33, entity.cameraLens)
        statement.bindDouble(34, entity.barometricPressureHpa.toDouble())
        statement.bindText(35, entity.hardwareSummary)
        // Fills the 36th placeholder, the WHERE id, which selects the row to rewrite.
        statement.bindLong(36, entity.id)
      }
    }
  }

  /**
   * Runs on a read-write connection inside a transaction (isReadOnly false, inTransaction true).
   * It returns the row id SQLite reports for the inserted row. For an entity with id 0, that is
   * the new id SQLite chose. For any other id, it is that id, and any existing row with it has
   * been replaced.
   */
  public override suspend fun insertPhoto(photo: GeoPhoto): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfGeoPhoto.insertAndReturnId(_connection, photo)
    _result
  }

  /**
   * Deletes by the entity's id in a write transaction. The number of rows removed is not passed
   * back, so deleting an absent photo completes without any signal.
   */
  public override suspend fun deletePhoto(photo: GeoPhoto): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfGeoPhoto.handle(_connection, photo)
  }

  /**
   * Uses the same transaction settings as insertPhoto. If no row has the entity's id, nothing is
   * written and no row is inserted in its place.
   */
  public override suspend fun updatePhoto(photo: GeoPhoto): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfGeoPhoto.handle(_connection, photo)
  }

  /**
   * Emits the whole table newest first, as an empty list when the table has no rows, and emits
   * again each time geo_photos is invalidated by a write through Room.
   */
  public override fun getAllPhotos(): Flow<List<GeoPhoto>> {
    val _sql: String = "SELECT * FROM geo_photos ORDER BY timestamp DESC"
    // The false argument runs the query outside a transaction; the array names the table whose
    // changes trigger a re-query.
    return createFlow(__db, false, arrayOf("geo_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each emission prepares a new statement, and try/finally closes it even when a column
      // lookup or the mapping throws.
      try {
        // Indices are resolved by name once, before stepping, so the column order of SELECT * does
        // not matter. A column missing from the result makes getColumnIndexOrThrow throw before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLocality: Int = getColumnIndexOrThrow(_stmt, "locality")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfPostalCode: Int = getColumnIndexOrThrow(_stmt, "postalCode")
        val _columnIndexOfTemperatureC: Int = getColumnIndexOrThrow(_stmt, "temperatureC")
        val _columnIndexOfWeatherCondition: Int = getColumnIndexOrThrow(_stmt, "weatherCondition")
        val _columnIndexOfHumidityPercent: Int = getColumnIndexOrThrow(_stmt, "humidityPercent")
        val _columnIndexOfWindSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "windSpeedKmh")
        val _columnIndexOfAzimuthDegrees: Int = getColumnIndexOrThrow(_stmt, "azimuthDegrees")
        val _columnIndexOfHeadingCardinal: Int = getColumnIndexOrThrow(_stmt, "headingCardinal")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfCustomNote: Int = getColumnIndexOrThrow(_stmt, "customNote")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfDeviceManufacturer: Int = getColumnIndexOrThrow(_stmt, "deviceManufacturer")
        val _columnIndexOfOsVersion: Int = getColumnIndexOrThrow(_stmt, "osVersion")
        val _columnIndexOfBatteryPercent: Int = getColumnIndexOrThrow(_stmt, "batteryPercent")
        val _columnIndexOfPitchDegrees: Int = getColumnIndexOrThrow(_stmt, "pitchDegrees")
        val _columnIndexOfRollDegrees: Int = getColumnIndexOrThrow(_stmt, "rollDegrees")
        val _columnIndexOfSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "speedKmh")
        val _columnIndexOfCameraLens: Int = getColumnIndexOrThrow(_stmt, "cameraLens")
        val _columnIndexOfBarometricPressureHpa: Int = getColumnIndexOrThrow(_stmt, "barometricPressureHpa")
        val _columnIndexOfHardwareSummary: Int = getColumnIndexOrThrow(_stmt, "hardwareSummary")
        // A fresh list per emission, so collectors never see a list that a later re-query changes.
        val _result: MutableList<GeoPhoto> = mutableListOf()
        // Each step advances one row and returns false after the last, so rows are added in ORDER
        // BY order.
        while (_stmt.step()) {
          val _item: GeoPhoto
          // Builds the entity field by field, mirroring the insert binds: the nullable
          // thumbnailPath goes through isNull, Floats through getDouble().toFloat(), Ints through
          // getLong().toInt(), and Long and Double columns are read as they are.
          _item = GeoPhoto(
            id = _stmt.getLong(_columnIndexOfId),
            filePath = _stmt.getText(_columnIndexOfFilePath),
            thumbnailPath = if (_stmt.isNull(_columnIndexOfThumbnailPath)) null else _stmt.getText(_columnIndexOfThumbnailPath),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            altitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters),
            accuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat(),
            address = _stmt.getText(_columnIndexOfAddress),
            locality = _stmt.getText(_columnIndexOfLocality),
            city = _stmt.getText(_columnIndexOfCity),
            state = _stmt.getText(_columnIndexOfState),
            country = _stmt.getText(_columnIndexOfCountry),
            postalCode = _stmt.getText(_columnIndexOfPostalCode),
            temperatureC = _stmt.getDouble(_columnIndexOfTemperatureC).toFloat(),
            weatherCondition = _stmt.getText(_columnIndexOfWeatherCondition),
            humidityPercent = _stmt.getLong(_columnIndexOfHumidityPercent).toInt(),
            windSpeedKmh = _stmt.getDouble(_columnIndexOfWindSpeedKmh).toFloat(),
            azimuthDegrees = _stmt.getDouble(_columnIndexOfAzimuthDegrees).toFloat(),
            headingCardinal = _stmt.getText(_columnIndexOfHeadingCardinal),
            templateName = _stmt.getText(_columnIndexOfTemplateName),
            customNote = _stmt.getText(_columnIndexOfCustomNote),
            width = _stmt.getLong(_columnIndexOfWidth).toInt(),
            height = _stmt.getLong(_columnIndexOfHeight).toInt(),
            fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            deviceManufacturer = _stmt.getText(_columnIndexOfDeviceManufacturer),
            osVersion = _stmt.getText(_columnIndexOfOsVersion),
            batteryPercent = _stmt.getLong(_columnIndexOfBatteryPercent).toInt(),
            pitchDegrees = _stmt.getDouble(_columnIndexOfPitchDegrees).toFloat(),
            rollDegrees = _stmt.getDouble(_columnIndexOfRollDegrees).toFloat(),
            speedKmh = _stmt.getDouble(_columnIndexOfSpeedKmh).toFloat(),
            cameraLens = _stmt.getText(_columnIndexOfCameraLens),
            barometricPressureHpa = _stmt.getDouble(_columnIndexOfBarometricPressureHpa).toFloat(),
            hardwareSummary = _stmt.getText(_columnIndexOfHardwareSummary)
          )
          _result.add(_item)
        }
        // The list is the block's value, and createFlow emits it.
        _result
      } finally {
        // Closing here releases the statement on both the normal and the exceptional path.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup on a read-only connection without a transaction (isReadOnly true,
   * inTransaction false); it returns the matching row, or null when no row has this id.
   */
  public override suspend fun getPhotoById(id: Long): GeoPhoto? {
    val _sql: String = "SELECT * FROM geo_photos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the only placeholder; statement argument indices start at 1.
        _stmt.bindLong(_argIndex, id)
        // Column indices are looked up by name exactly as in getAllPhotos, and a missing column
        // throws before the step.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLocality: Int = getColumnIndexOrThrow(_stmt, "locality")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfPostalCode: Int = getColumnIndexOrThrow(_stmt, "postalCode")
        val _columnIndexOfTemperatureC: Int = getColumnIndexOrThrow(_stmt, "temperatureC")
        val _columnIndexOfWeatherCondition: Int = getColumnIndexOrThrow(_stmt, "weatherCondition")
        val _columnIndexOfHumidityPercent: Int = getColumnIndexOrThrow(_stmt, "humidityPercent")
        val _columnIndexOfWindSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "windSpeedKmh")
        val _columnIndexOfAzimuthDegrees: Int = getColumnIndexOrThrow(_stmt, "azimuthDegrees")
        val _columnIndexOfHeadingCardinal: Int = getColumnIndexOrThrow(_stmt, "headingCardinal")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfCustomNote: Int = getColumnIndexOrThrow(_stmt, "customNote")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfDeviceManufacturer: Int = getColumnIndexOrThrow(_stmt, "deviceManufacturer")
        val _columnIndexOfOsVersion: Int = getColumnIndexOrThrow(_stmt, "osVersion")
        val _columnIndexOfBatteryPercent: Int = getColumnIndexOrThrow(_stmt, "batteryPercent")
        val _columnIndexOfPitchDegrees: Int = getColumnIndexOrThrow(_stmt, "pitchDegrees")
        val _columnIndexOfRollDegrees: Int = getColumnIndexOrThrow(_stmt, "rollDegrees")
        val _columnIndexOfSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "speedKmh")
        val _columnIndexOfCameraLens: Int = getColumnIndexOrThrow(_stmt, "cameraLens")
        val _columnIndexOfBarometricPressureHpa: Int = getColumnIndexOrThrow(_stmt, "barometricPressureHpa")
        val _columnIndexOfHardwareSummary: Int = getColumnIndexOrThrow(_stmt, "hardwareSummary")
        // Only one step is taken, so at most one row is mapped, even if the query matched more.
        val _result: GeoPhoto?
        if (_stmt.step()) {
          // Mapping is identical to getAllPhotos; a change to one column's conversion must be
          // repeated in all three readers.
          _result = GeoPhoto(
            id = _stmt.getLong(_columnIndexOfId),
            filePath = _stmt.getText(_columnIndexOfFilePath),
            thumbnailPath = if (_stmt.isNull(_columnIndexOfThumbnailPath)) null else _stmt.getText(_columnIndexOfThumbnailPath),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            altitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters),
            accuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat(),
            address = _stmt.getText(_columnIndexOfAddress),
            locality = _stmt.getText(_columnIndexOfLocality),
            city = _stmt.getText(_columnIndexOfCity),
            state = _stmt.getText(_columnIndexOfState),
            country = _stmt.getText(_columnIndexOfCountry),
            postalCode = _stmt.getText(_columnIndexOfPostalCode),
            temperatureC = _stmt.getDouble(_columnIndexOfTemperatureC).toFloat(),
            weatherCondition = _stmt.getText(_columnIndexOfWeatherCondition),
            humidityPercent = _stmt.getLong(_columnIndexOfHumidityPercent).toInt(),
            windSpeedKmh = _stmt.getDouble(_columnIndexOfWindSpeedKmh).toFloat(),
            azimuthDegrees = _stmt.getDouble(_columnIndexOfAzimuthDegrees).toFloat(),
            headingCardinal = _stmt.getText(_columnIndexOfHeadingCardinal),
            templateName = _stmt.getText(_columnIndexOfTemplateName),
            customNote = _stmt.getText(_columnIndexOfCustomNote),
            width = _stmt.getLong(_columnIndexOfWidth).toInt(),
            height = _stmt.getLong(_columnIndexOfHeight).toInt(),
            fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            deviceManufacturer = _stmt.getText(_columnIndexOfDeviceManufacturer),
            osVersion = _stmt.getText(_columnIndexOfOsVersion),
            batteryPercent = _stmt.getLong(_columnIndexOfBatteryPercent).toInt(),
            pitchDegrees = _stmt.getDouble(_columnIndexOfPitchDegrees).toFloat(),
            rollDegrees = _stmt.getDouble(_columnIndexOfRollDegrees).toFloat(),
            speedKmh = _stmt.getDouble(_columnIndexOfSpeedKmh).toFloat(),
            cameraLens = _stmt.getText(_columnIndexOfCameraLens),
            barometricPressureHpa = _stmt.getDouble(_columnIndexOfBarometricPressureHpa).toFloat(),
            hardwareSummary = _stmt.getText(_columnIndexOfHardwareSummary)
          )
        } else {
          // No row matched: the caller receives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        // Closed in finally so the statement is released whether a row was found, none was, or
        // mapping threw.
        _stmt.close()
      }
    }
  }

  /**
   * Live substring search over address, city, country and customNote, newest first. The same text
   * fills all four placeholders, so a row matches when any one of those columns contains it.
   * SQLite's LIKE ignores case for ASCII letters, so "par" matches an address containing "Paris".
   * A % or _ in the query acts as a wildcard, because nothing escapes it. An empty query gives the
   * pattern %%, which matches every non-null value, so every row is returned.
   */
  public override fun searchPhotos(query: String): Flow<List<GeoPhoto>> {
    // Wildcards are concatenated in SQL around the bound text, so the caller passes plain text
    // without adding % itself.
    val _sql: String =
        "SELECT * FROM geo_photos WHERE address LIKE '%' || ? || '%' OR city LIKE '%' || ? || '%' OR country LIKE '%' || ? || '%' OR customNote LIKE '%' || ? || '%' ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("geo_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Four placeholders, one per searched column, each bound to the same query in SQL order;
        // adding a searched column means adding a bind here too.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        // The same by-name lookups as getAllPhotos, done after binding and before the first step.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLocality: Int = getColumnIndexOrThrow(_stmt, "locality")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfPostalCode: Int = getColumnIndexOrThrow(_stmt, "postalCode")
        val _columnIndexOfTemperatureC: Int = getColumnIndexOrThrow(_stmt, "temperatureC")
        val _columnIndexOfWeatherCondition: Int = getColumnIndexOrThrow(_stmt, "weatherCondition")
        val _columnIndexOfHumidityPercent: Int = getColumnIndexOrThrow(_stmt, "humidityPercent")
        val _columnIndexOfWindSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "windSpeedKmh")
        val _columnIndexOfAzimuthDegrees: Int = getColumnIndexOrThrow(_stmt, "azimuthDegrees")
        val _columnIndexOfHeadingCardinal: Int = getColumnIndexOrThrow(_stmt, "headingCardinal")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfCustomNote: Int = getColumnIndexOrThrow(_stmt, "customNote")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfDeviceManufacturer: Int = getColumnIndexOrThrow(_stmt, "deviceManufacturer")
        val _columnIndexOfOsVersion: Int = getColumnIndexOrThrow(_stmt, "osVersion")
        val _columnIndexOfBatteryPercent: Int = getColumnIndexOrThrow(_stmt, "batteryPercent")
        val _columnIndexOfPitchDegrees: Int = getColumnIndexOrThrow(_stmt, "pitchDegrees")
        val _columnIndexOfRollDegrees: Int = getColumnIndexOrThrow(_stmt, "rollDegrees")
        val _columnIndexOfSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "speedKmh")
        val _columnIndexOfCameraLens: Int = getColumnIndexOrThrow(_stmt, "cameraLens")
        val _columnIndexOfBarometricPressureHpa: Int = getColumnIndexOrThrow(_stmt, "barometricPressureHpa")
        val _columnIndexOfHardwareSummary: Int = getColumnIndexOrThrow(_stmt, "hardwareSummary")
        // A fresh list for each re-query triggered by a change to geo_photos.
        val _result: MutableList<GeoPhoto> = mutableListOf()
        // Rows arrive already filtered and sorted by SQLite; no filtering happens in Kotlin.
        while (_stmt.step()) {
          val _item: GeoPhoto
          // Mapped exactly as in getAllPhotos.
          _item = GeoPhoto(
            id = _stmt.getLong(_columnIndexOfId),
            filePath = _stmt.getText(_columnIndexOfFilePath),
            thumbnailPath = if (_stmt.isNull(_columnIndexOfThumbnailPath)) null else _stmt.getText(_columnIndexOfThumbnailPath),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            altitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters),
            accuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat(),
            address = _stmt.getText(_columnIndexOfAddress),
            locality = _stmt.getText(_columnIndexOfLocality),
            city = _stmt.getText(_columnIndexOfCity),
            state = _stmt.getText(_columnIndexOfState),
            country = _stmt.getText(_columnIndexOfCountry),
            postalCode = _stmt.getText(_columnIndexOfPostalCode),
            temperatureC = _stmt.getDouble(_columnIndexOfTemperatureC).toFloat(),
            weatherCondition = _stmt.getText(_columnIndexOfWeatherCondition),
            humidityPercent = _stmt.getLong(_columnIndexOfHumidityPercent).toInt(),
            windSpeedKmh = _stmt.getDouble(_columnIndexOfWindSpeedKmh).toFloat(),
            azimuthDegrees = _stmt.getDouble(_columnIndexOfAzimuthDegrees).toFloat(),
            headingCardinal = _stmt.getText(_columnIndexOfHeadingCardinal),
            templateName = _stmt.getText(_columnIndexOfTemplateName),
            customNote = _stmt.getText(_columnIndexOfCustomNote),
            width = _stmt.getLong(_columnIndexOfWidth).toInt(),
            height = _stmt.getLong(_columnIndexOfHeight).toInt(),
            fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            deviceManufacturer = _stmt.getText(_columnIndexOfDeviceManufacturer),
            osVersion = _stmt.getText(_columnIndexOfOsVersion),
            batteryPercent = _stmt.getLong(_columnIndexOfBatteryPercent).toInt(),
            pitchDegrees = _stmt.getDouble(_columnIndexOfPitchDegrees).toFloat(),
            rollDegrees = _stmt.getDouble(_columnIndexOfRollDegrees).toFloat(),
            speedKmh = _stmt.getDouble(_columnIndexOfSpeedKmh).toFloat(),
            cameraLens = _stmt.getText(_columnIndexOfCameraLens),
            barometricPressureHpa = _stmt.getDouble(_columnIndexOfBarometricPressureHpa).toFloat(),
            hardwareSummary = _stmt.getText(_columnIndexOfHardwareSummary)
          )
          _result.add(_item)
        }
        // The block's value, which createFlow emits, becomes the Flow's next list.
        _result
      } finally {
        // Released in finally, as in the other readers.
        _stmt.close()
      }
    }
  }

  /**
   * Live row count that re-emits on every change to geo_photos. COUNT(*) yields exactly one row
   * even for an empty table, so the first step gives 0 there and does not reach the else branch.
   */
  public override fun getPhotoCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM geo_photos"
    return createFlow(__db, false, arrayOf("geo_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement holds no bound arguments, so the only setup is preparing it.
      try {
        val _result: Int
        // step returns true when the single aggregate row is available.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column; the 64-bit count is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback for a step that yields no row, so the value is always defined.
          _result = 0
        }
        _result
      } finally {
        // Closed in finally, like the entity readers.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without needing an entity, in a write transaction like the adapter-based
   * methods, so the Flows above re-query afterwards.
   */
  public override suspend fun deletePhotoById(id: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM geo_photos WHERE id = ?"
    // use closes the statement when the block ends or throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The only placeholder, at index 1, takes the id.
      _stmt.bindLong(_argIndex, id)
      // One step executes the DELETE; a missing id removes nothing and raises no error.
      _stmt.step()
    }
  }

  /**
   * Holds only the converter list and no instance state.
   */
  public companion object {
    /**
     * Returns an empty list: no converter classes are needed, because every column here is bound
     * and read directly as text, integer, real or NULL.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
