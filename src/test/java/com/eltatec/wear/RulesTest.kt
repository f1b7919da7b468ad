/*
 * Tests WearTripRecorder directly, without the activity. Each test starts a BICYCLE recording with
 * location granted, feeds fixes through gpsFix and reads recorder.state. The last two tests cover
 * the trip push and the DataMap form of TripStats.
 */
package com.eltatec.wear

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that the jobs rest on: the recorder's filters, elevation, slope and average speed; the sync; TripStats. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val recorder = WearTripRecorder(context)
    private val state get() = recorder.state.value

    /** Latitude [m] metres north of 45°, on the recorder's 6 371 km sphere. */
    private fun north(m: Double) = 45.0 + m / 111_194.93

    @Before fun startRecording() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        recorder.start("BICYCLE")
    }

    @After fun stopRecording() {
        recorder.stop()
    }

    /**
     * 50 m accuracy is the limit: a 51 m fix is dropped entirely, while a 50 m fix is kept.
     */
    @Test fun dropsInaccurateFixesAndStepsUnderHalfAMetre() {
        gpsFix(north(0.0), 100.0, accuracy = 51f)
        assertEquals(0, state.pointCount)
        gpsFix(north(0.0), 100.0, accuracy = 50f)
        for (i in 1..3) gpsFix(north(0.4 * i), 100.0) // 0.4 m is held back, 0.8 m counted, then 0.4 m held back
        assertEquals(4, state.pointCount)
        assertEquals(0.8, state.distanceKm * 1000.0, 0.01)
        // Distance runs from the last counted point at 0.8 m, so the held-back 0.4 m is not lost:
        // 0.8 + 1.8 = 2.6 m.
        gpsFix(north(2.6), 100.0)
        assertEquals(2.6, state.distanceKm * 1000.0, 0.01)
    }

    @Test fun countsAltitudeChangesOfTwoMetresOrMore() {
        // The rise from 100 m to 102.5 m reaches 2 m and counts as 2. The drop to 101 m is only
        // 1.5 m, but the later fall to 100 m is 2.5 m and counts 2 of loss.
        for (alt in listOf(100.0, 101.0, 102.5, 101.0)) gpsFix(north(0.0), alt)
        assertEquals(2, state.elevationGainM)
        assertEquals(0, state.elevationLossM)
        gpsFix(north(0.0), 100.0)
        assertEquals(2, state.elevationLossM)
    }

    @Test fun slopeSpansTheLastSixtyMetres() {
        for ((m, alt) in listOf(0.0 to 90.0, 25.0 to 100.0, 50.0 to 100.0, 75.0 to 101.0)) gpsFix(north(m), alt)
        // At 75 m the fixes at 25, 50 and 75 m lie within 60 m, so the slope is 1 m over 50 m = 2
        // %. At 100 m it is 2 m over 50 m = 4 %.
        assertEquals(2.0f, state.slopePct, 0.01f)
        gpsFix(north(100.0), 102.0)
        assertEquals(4.0f, state.slopePct, 0.01f)
    }

    @Test fun averageSpeedIsDistanceOverWholeSecondsSinceStart() {
        gpsFix(north(0.0), 100.0)
        Thread.sleep(1_000) // the recorder times fixes by the wall clock
        gpsFix(north(1200.0), 100.0)
        // Seconds are whole, so 1.2 km over 1 s gives 4 320 km/h.
        val seconds = (state.lastFixAtMs - state.startedAtMs) / 1000
        assertTrue(seconds >= 1)
        assertEquals(1.2f * 3600f / seconds, state.avgSpeedKmh, 0.01f)
    }

    @Test fun emptyTripIsNotPushed() {
        Wearable.dataItems.clear()
        // Stopping with no fixes gives a trip that pushFinishedTrip refuses, so it returns false.
        assertFalse(runBlocking { WearTripSync.pushFinishedTrip(context, recorder.stop()) })
        assertTrue(Wearable.dataItems.isEmpty())
    }

    @Test fun tripStatsTravelAsShortKeysWithDefaults() {
        val stats = TripStats(true, 21.5f, 18f, 12.3f, 140, 90, -2.5f, 3600L, "PEDESTRIAN")
        val map = stats.toDataMap()
        // The round trip gives equal stats even though the map also carries a non-zero TS value.
        // An empty map yields all the defaults.
        assertEquals(stats, TripStats.fromDataMap(map))
        assertEquals(3600L, map.getLong("du", 0L))
        assertNotEquals(0L, map.getLong(TripStats.TS, 0L))
        assertEquals(TripStats(), TripStats.fromDataMap(DataMap()))
    }
}
