/*
 * Drives WearMainActivity under Robolectric as a user would, tapping buttons and waiting for their
 * French labels. The Wearable object's shared lists play the phone: tests add a connected node and
 * read back the messages and data items the app sent. phoneSends delivers the phone's stats to the
 * app's listener service, and gpsFix feeds location fixes.
 */
package com.eltatec.wear

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The jobs, each started from WearMainActivity as a user starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val app = createAndroidComposeRule<WearMainActivity>()

    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Wearable and WearStatsRepository outlive a single test, so each test starts by emptying
     * them. A node left behind would make Démarrer send to the phone instead of asking for
     * location.
     */
    @Before fun noPhone() {
        Wearable.connectedNodes.clear()
        Wearable.receivedMessages.clear()
        Wearable.dataItems.clear()
        WearStatsRepository.update(TripStats())
    }

    /**
     * Polls the semantics tree until a node shows exactly this text, and fails after 5 s. It is
     * needed wherever the change arrives later from a coroutine or a looper.
     */
    private fun waitFor(text: String) = app.waitUntil(5_000) {
        app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = app.onNodeWithText(text).performClick()

    /** Plays Play Services: hands the phone's data items to the service that the manifest registers. */
    private fun phoneSends(vararg items: DataItem) {
        val filter = Intent("com.google.android.gms.wearable.DATA_CHANGED").setPackage(context.packageName)
        val found = context.packageManager.queryIntentServices(filter.setData(Uri.parse("wear://phone/trip_stats")), 0)
        assertTrue(context.packageManager.queryIntentServices(filter.setData(Uri.parse("wear://phone/x")), 0).isEmpty())
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(found.single().serviceInfo.name) as Class<WearableListenerService>
        // Robolectric creates the service so that its onCreate runs. All items then arrive in one
        // buffer in the given order, and waitForIdle lets the screen recompose before the test
        // reads it.
        Robolectric.buildService(service).create().get().onDataChanged(DataEventBuffer(items.map { DataEvent(it) }))
        app.waitForIdle()
    }

    private fun item(stats: TripStats, path: String = TripStats.PATH) =
        DataItem(Uri.parse("wear://phone$path"), stats.toDataMap().toByteArray())

    @Test fun opensOnIdleScreen() {
        app.onNodeWithText("EltaTec").assertExists()
        app.onNodeWithText("Vélo / marche").assertExists()
        app.onNodeWithText("▶  Démarrer").assertExists()
    }

    /**
     * With a phone connected, Démarrer sends start_trip on /trip_command to that node and the idle
     * screen stays.
     */
    @Test fun startsTripOnConnectedPhone() {
        Wearable.connectedNodes.add(Node("phone"))
        tap("▶  Démarrer")
        waitFor("Envoyé au téléphone…")
        val sent = Wearable.receivedMessages.single()
        assertEquals("phone /trip_command start_trip", "${sent.nodeId} ${sent.path} ${String(sent.data, Charsets.UTF_8)}")
        app.onNodeWithText("▶  Démarrer").assertExists()
    }

    @Test fun asksForLocationWithoutPhoneOrPermission() {
        tap("▶  Démarrer")
        waitFor("Autorise GPS sur la montre")
        val asked = shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
    }

    @Test fun recordsOnWatchThenPushesTripWhenStopped() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap("▶  Démarrer")
        waitFor("■  Arrêter")
        gpsFix(45.0, 100.0, 5f)
        gpsFix(45.0009, 103.0, 5f) // ~100 m north, 3 m up
        gpsFix(45.00117, 104.5, 5f) // ~30 m further, 1.5 m up
        // The slope uses only the last step, 1.5 m over 30 m = 5 %, because the first fix is more
        // than 60 m back. The 1.5 m rise stays out of the gain since it is under 2 m. 130 m shows
        // as 0.1 km, and 5 m/s as 18.0 km/h.
        waitFor("+5.0 %")
        for (text in listOf("18.0", "km/h", "0.1 km", "+3 m")) app.onNodeWithText(text).assertExists()

        tap("■  Arrêter")
        waitFor("▶  Démarrer")
        app.waitUntil(5_000) { Wearable.dataItems.isNotEmpty() }
        val (path, request) = Wearable.dataItems.entries.single()
        val trip = JSONObject(String(DataMap.fromByteArray(request.data).getAsset("trip")!!.data, Charsets.UTF_8))
        // Each trip's path ends with its st value, so a new trip puts a new item instead of
        // replacing the last one.
        assertEquals("/wear_trip_upload/${trip.getLong("st")}", path)
        assertTrue(request.urgent)
        assertEquals("BICYCLE", trip.getString("vt"))
        assertEquals(3, trip.getInt("ag"))
        val points = trip.getJSONArray("pts")
        assertEquals(3, points.length())
        assertEquals(104.5, points.getJSONObject(2).getDouble("at"), 0.0)
        assertEquals(45.0009, points.getJSONObject(1).getDouble("la"), 0.0)
    }

    /**
     * 12/3.6 m/s is 12 km/h, so the pace is 60 / 12 = 5 min per km; the walk type comes from the
     * phone's last stats.
     */
    @Test fun recordsWalkAsPaceWhenPhoneLastSaidPedestrian() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        phoneSends(item(TripStats(vehicleType = "PEDESTRIAN")))
        tap("▶  Démarrer")
        waitFor("■  Arrêter")
        gpsFix(45.0, 100.0, 12f / 3.6f)
        waitFor("5:00")
        app.onNodeWithText("min/km").assertExists()
    }

    @Test fun liveScreenShowsPaceAndSignedSlope() {
        // 11 km/h is 5 min 27.3 s per km, shown as 5:27. 0.6 km/h is 100 min, capped at 99:00,
        // while 0.5 km/h shows --:--.
        for ((kmh, pace) in listOf(12f to "5:00", 11f to "5:27", 0.5f to "--:--", 0.6f to "99:00")) {
            WearStatsRepository.update(TripStats(recording = true, speedKmh = kmh, slopePct = -1f, vehicleType = "PEDESTRIAN"))
            waitFor(pace)
        }
        app.onNodeWithText("-1.0 %").assertExists()
    }

    @Test fun showsPhoneStatsSkippingBadItemsAndOtherPaths() {
        val bad = DataItem(Uri.parse("wear://phone/trip_stats"), byteArrayOf(1, 2, 3))
        val bike = TripStats(recording = true, speedKmh = 24.5f, distanceKm = 12.34f, elevationGainM = 120, vehicleType = "BICYCLE")
        // The unreadable bytes are skipped without stopping the rest. The later /other item
        // carries default stats and would overwrite the bike's figures if its path were not
        // checked.
        phoneSends(bad, item(bike), item(TripStats(recording = true), "/other"))
        waitFor("24.5")
        for (text in listOf("12.3 km", "+120 m", "+0.0 %")) app.onNodeWithText(text).assertExists()
    }

    @Test fun showsMotorisedScreenForCarTrip() {
        phoneSends(item(TripStats(recording = true, vehicleType = "CAR")))
        waitFor("Mode véhicule motorisé")
    }

    @Test fun stopsPhoneTripFromWatch() {
        Wearable.connectedNodes.add(Node("phone"))
        phoneSends(item(TripStats(recording = true, vehicleType = "BICYCLE")))
        tap("■  Arrêter")
        app.waitUntil(5_000) { Wearable.receivedMessages.isNotEmpty() }
        assertEquals("stop_trip", String(Wearable.receivedMessages.single().data, Charsets.UTF_8))
    }
}

/** Plays the GPS receiver: a fix through Android's LocationManager, a second after the last, taken by every looper. */
fun gpsFix(lat: Double, alt: Double, speedMs: Float = 0f, accuracy: Float = 5f) {
    // Idling the main looper for a second first puts each fix's elapsedRealtimeNanos a second
    // after the previous one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 6.0; altitude = alt; speed = speedMs; this.accuracy = accuracy
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val context = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
    // Listeners on background loopers get the fix now; the main looper runs its share at the next
    // idle or Compose wait.
    for (looper in ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle()
}
