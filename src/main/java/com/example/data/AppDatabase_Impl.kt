package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _geoPhotoDao: Lazy<GeoPhotoDao> = lazy {
    GeoPhotoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "e1321c6e4e6b26e0b843ab644d1f9442", "3318e91b6162bac016f178dc8c5f2364") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `geo_photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filePath` TEXT NOT NULL, `thumbnailPath` TEXT, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitudeMeters` REAL NOT NULL, `accuracyMeters` REAL NOT NULL, `address` TEXT NOT NULL, `locality` TEXT NOT NULL, `city` TEXT NOT NULL, `state` TEXT NOT NULL, `country` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `temperatureC` REAL NOT NULL, `weatherCondition` TEXT NOT NULL, `humidityPercent` INTEGER NOT NULL, `windSpeedKmh` REAL NOT NULL, `azimuthDegrees` REAL NOT NULL, `headingCardinal` TEXT NOT NULL, `templateName` TEXT NOT NULL, `customNote` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `fileSizeBytes` INTEGER NOT NULL, `deviceModel` TEXT NOT NULL, `deviceManufacturer` TEXT NOT NULL, `osVersion` TEXT NOT NULL, `batteryPercent` INTEGER NOT NULL, `pitchDegrees` REAL NOT NULL, `rollDegrees` REAL NOT NULL, `speedKmh` REAL NOT NULL, `cameraLens` TEXT NOT NULL, `barometricPressureHpa` REAL NOT NULL, `hardwareSummary` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e1321c6e4e6b26e0b843ab644d1f9442')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `geo_photos`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsGeoPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGeoPhotos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("thumbnailPath", TableInfo.Column("thumbnailPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("altitudeMeters", TableInfo.Column("altitudeMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("accuracyMeters", TableInfo.Column("accuracyMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("locality", TableInfo.Column("locality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("city", TableInfo.Column("city", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("country", TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("postalCode", TableInfo.Column("postalCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("temperatureC", TableInfo.Column("temperatureC", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("weatherCondition", TableInfo.Column("weatherCondition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("humidityPercent", TableInfo.Column("humidityPercent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("windSpeedKmh", TableInfo.Column("windSpeedKmh", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("azimuthDegrees", TableInfo.Column("azimuthDegrees", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("headingCardinal", TableInfo.Column("headingCardinal", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("templateName", TableInfo.Column("templateName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("customNote", TableInfo.Column("customNote", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("deviceManufacturer", TableInfo.Column("deviceManufacturer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("osVersion", TableInfo.Column("osVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("batteryPercent", TableInfo.Column("batteryPercent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("pitchDegrees", TableInfo.Column("pitchDegrees", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("rollDegrees", TableInfo.Column("rollDegrees", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("speedKmh", TableInfo.Column("speedKmh", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("cameraLens", TableInfo.Column("cameraLens", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("barometricPressureHpa", TableInfo.Column("barometricPressureHpa", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGeoPhotos.put("hardwareSummary", TableInfo.Column("hardwareSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGeoPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGeoPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGeoPhotos: TableInfo = TableInfo("geo_photos", _columnsGeoPhotos,
            _foreignKeysGeoPhotos, _indicesGeoPhotos)
        val _existingGeoPhotos: TableInfo = read(connection, "geo_photos")
        if (!_infoGeoPhotos.equals(_existingGeoPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |geo_photos(com.example.model.GeoPhoto).
              | Expected:
              |""".trimMargin() + _infoGeoPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingGeoPhotos)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "geo_photos")
  }

  public override fun clearAllTables() {
    super.performClear(false, "geo_photos")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GeoPhotoDao::class, GeoPhotoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun geoPhotoDao(): GeoPhotoDao = _geoPhotoDao.value
}
