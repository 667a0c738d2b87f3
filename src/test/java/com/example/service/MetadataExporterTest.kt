/*
 * Checks MetadataExporter's CSV, GPX, KML and JSON output for two photos saved through
 * GpsCameraViewModel at two positions, run behind the BehindLicenceGate rule. The note contains a
 * double quote, an ampersand and angle brackets, and the second photo's address contains an
 * ampersand and brackets, so each format must quote or escape them. XML output is parsed with the
 * JDK parser, so output that is not well-formed fails the test before any value is compared.
 */
package com.example.service

import androidx.test.core.app.ApplicationProvider
import com.example.model.CoordFormat
import com.example.model.GeoPhoto
import com.example.ui.GpsCameraViewModel
import com.example.ui.screens.BehindLicenceGate
import com.example.ui.screens.moveTo
import com.example.ui.screens.saveTestPhoto
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.w3c.dom.Element

@RunWith(RobolectricTestRunner::class)
class MetadataExporterTest {
    @get:Rule
    val gate: TestRule = BehindLicenceGate()

    /**
     * The quotes test CSV quote doubling, and the & and < > characters test XML escaping and
     * unchanged JSON text.
     */
    private val note = "Pier \"7\" & <B>"

    /**
     * Two photos saved through the ViewModel's pipeline at two places. The second one's address is
     * set here, since Robolectric's geocoder gives none.
     */
    private fun savedPhotos(): List<GeoPhoto> {
        val viewModel = GpsCameraViewModel(ApplicationProvider.getApplicationContext())
        val first = viewModel.saveTestPhoto(note)
        viewModel.moveTo(-33.8568, 151.2153)
        val second = viewModel.saveTestPhoto(note)
        // copy gives only the returned photo the address and leaves the saved one as it was.
        return listOf(first, second.copy(address = "Quai & <Nord>"))
    }

    private fun parseXml(text: String) =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(text.byteInputStream()).documentElement

    private fun Element.texts(tag: String) =
        getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it).textContent } }

    @Test
    fun csvHasEachPhotosCoordinatesAndDoublesQuotes() {
        val photos = savedPhotos()
        // trimEnd drops the final line break, so a header and two rows give 3 lines.
        val rows = MetadataExporter.generateCsv(photos).trimEnd().lines()

        assertEquals(3, rows.size)
        photos.forEachIndexed { i, photo ->
            assertTrue(rows[i + 1], rows[i + 1].startsWith("${photo.id},${photo.timestamp},"))
            assertTrue(rows[i + 1], rows[i + 1].contains(",${photo.latitude},${photo.longitude},"))
            // Pier "7" & <B> should appear as "Pier ""7"" & <B>", wrapped in quotes.
            assertTrue(rows[i + 1], rows[i + 1].contains(",\"Pier \"\"7\"\" & <B>\","))
            val dms = CoordinateFormatter.formatCoordinates(photo.latitude, photo.longitude, CoordFormat.DMS)
            // DMS text contains a seconds sign ("), so it is doubled inside quotes too.
            assertTrue(rows[i + 1], rows[i + 1].contains(",\"${dms.replace("\"", "\"\"")}\","))
        }
        assertTrue(rows[2].contains(",\"Quai & <Nord>\","))
    }

    @Test
    fun gpxAndKmlAreWellFormedWithEachPhotosCoordinatesAndTextIntact() {
        val photos = savedPhotos()

        val gpx = parseXml(MetadataExporter.generateGpx(photos))
        val points = gpx.getElementsByTagName("wpt")
        assertEquals(2, points.length)
        photos.forEachIndexed { i, photo ->
            val point = points.item(i) as Element
            assertEquals(photo.latitude, point.getAttribute("lat").toDouble(), 0.0)
            assertEquals(photo.longitude, point.getAttribute("lon").toDouble(), 0.0)
        }
        // Index 2 is the third name element in document order, which the test expects to belong to
        // the second photo.
        assertEquals("Quai & <Nord>", gpx.texts("name")[2])
        assertTrue(gpx.texts("desc")[1].startsWith("$note | "))

        val kml = parseXml(MetadataExporter.generateKml(photos))
        // KML gives coordinates in the order longitude, latitude, altitude.
        assertEquals(photos.map { "${it.longitude},${it.latitude},${it.altitudeMeters}" }, kml.texts("coordinates"))
        assertEquals("Quai & <Nord>", kml.texts("name").last())
        // The markup reaches the parsed text as literal characters, so the description's markup
        // was not parsed as elements.
        assertTrue(kml.texts("description")[1].contains("<b>Note:</b> $note"))
    }

    @Test
    fun jsonCarriesTheCoordinatesAndTheNoteUnchanged() {
        val photo = savedPhotos()[1]
        val json = JSONObject(MetadataExporter.generateJson(photo))

        assertEquals(photo.latitude, json.getJSONObject("location").getDouble("latitude"), 0.0)
        assertEquals(photo.longitude, json.getJSONObject("location").getDouble("longitude"), 0.0)
        assertEquals(note, json.getString("customNote"))
        assertEquals("Quai & <Nord>", json.getJSONObject("address").getString("formattedAddress"))
    }
}
