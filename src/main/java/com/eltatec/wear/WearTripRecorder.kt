/*
 * Records a trip from fused-location fixes and publishes running totals through a StateFlow.
 * start() resets the private accumulators, publishes a fresh recording State and registers a
 * callback on a dedicated HandlerThread. Each fix that passes the accuracy filter advances
 * distance, elevation gain and loss, and slope, then appends a Point. stop() unregisters the
 * callback, quits the thread and publishes the final state with recording false. The accumulators
 * are reset in start() and then written from the GPS thread.
 */
package com.eltatec.wear

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Collecte des fixes GPS sur la montre via Google Play Services
 * (FusedLocation).
 *
 * Permissions requises : android.permission.ACCESS_FINE_LOCATION.
 * La Activity doit les demander AVANT d'appeler [start].
 */
class WearTripRecorder(private val ctx: Context) {

  /**
   * One accepted fix; altitudeM is NaN when the fix carried no altitude.
   */
  data class Point(
    val lat: Double,
    val lon: Double,
    val timestampMs: Long,
    val altitudeM: Double,
    val speedKmh: Float,
  )

  /**
   * Snapshot exposed to the UI; the distance and elevation fields are copied from the private
   * accumulators on each accepted fix.
   */
  data class State(
    val recording: Boolean = false,
    val startedAtMs: Long = 0L,
    val lastFixAtMs: Long = 0L,
    val pointCount: Int = 0,
    val distanceKm: Float = 0f,
    val speedKmh: Float = 0f,
    val avgSpeedKmh: Float = 0f,
    val elevationGainM: Int = 0,
    val elevationLossM: Int = 0,
    val slopePct: Float = 0f,
    val vehicleType: String = "BICYCLE",
    val points: List<Point> = emptyList(),
  )

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()

  private val client = LocationServices.getFusedLocationProviderClient(ctx.applicationContext)

  /**
   * Reference position for the next distance segment; NaN means no fix has been accepted since
   * start().
   */
  @Volatile private var lastAcceptedLat = Double.NaN
  @Volatile private var lastAcceptedLon = Double.NaN
  /**
   * Altitude baseline for elevation counting; it moves only when a change of at least
   * ALTITUDE_NOISE_M is counted.
   */
  @Volatile private var lastAccumulatedAltM = Double.NaN
  @Volatile private var totalDistanceM: Double = 0.0
  @Volatile private var elevGainAccum: Double = 0.0
  @Volatile private var elevLossAccum: Double = 0.0

  /** Fenêtre glissante pour pente lissée (~60 m de recul). */
  private val slopeWindow = ArrayDeque<Pair<Double, Double>>()

  /**
   * Non-null only after requestLocationUpdates succeeded, so start() uses it as the
   * already-running guard.
   */
  private var callback: LocationCallback? = null
  private var handlerThread: HandlerThread? = null

  fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  /** Démarre la collecte. No-op si déjà en cours ou permission manquante. */
  fun start(vehicleType: String) {
    if (callback != null) return
    if (!hasLocationPermission()) {
      Log.w(TAG, "start() without ACCESS_FINE_LOCATION ; UI should request first")
      return
    }
    // Saved in the state as startedAtMs and used as the base for average speed.
    val startedAt = System.currentTimeMillis()
    lastAcceptedLat = Double.NaN
    lastAcceptedLon = Double.NaN
    lastAccumulatedAltM = Double.NaN
    totalDistanceM = 0.0
    elevGainAccum = 0.0
    elevLossAccum = 0.0
    slopeWindow.clear()
    _state.value = State(
      recording = true,
      startedAtMs = startedAt,
      vehicleType = vehicleType,
    )

    val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
      .setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MS)
      .setWaitForAccurateLocation(false)
      .build()

    val cb = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        // Only the newest location of a delivered batch is processed.
        val loc = result.lastLocation ?: return
        // Filtre fort : on jette tout fix à plus de 50 m d'incertitude.
        if (loc.hasAccuracy() && loc.accuracy > MAX_ACCEPTED_ACCURACY_M) return
        // Timestamp is the wall clock when the callback runs, not the fix's own time.
        val ts = System.currentTimeMillis()
        val lat = loc.latitude
        val lon = loc.longitude
        val alt = if (loc.hasAltitude()) loc.altitude else Double.NaN
        // Converts m/s to km/h: 5 m/s gives 18 km/h; negative speeds are clamped to 0.
        val speedKmh = (loc.speed * 3.6f).coerceAtLeast(0f)

        if (!lastAcceptedLat.isNaN()) {
          val segM = haversineM(lastAcceptedLat, lastAcceptedLon, lat, lon)
          // Pas de jitter : on n'additionne que les segments >= 0,5 m.
          if (segM.isFinite() && segM >= 0.5) {
            totalDistanceM += segM
            lastAcceptedLat = lat
            lastAcceptedLon = lon
            if (alt.isFinite()) {
              // Each entry pairs cumulative distance with altitude, added only when a segment was
              // counted and altitude is known.
              slopeWindow.addLast(totalDistanceM to alt)
              // Drops the oldest entries while the window spans more than 60 m, keeping at least
              // one: entries at 0, 30 and 70 m drop the 0 entry, since 70 − 30 = 40 m stays within
              // the window.
              while (slopeWindow.size > 1 &&
                totalDistanceM - slopeWindow.first().first > SLOPE_WINDOW_M
              ) {
                slopeWindow.removeFirst()
              }
            }
          }
        }
        // The reference position moves only with a counted segment (or at the first fix), so a run
        // of steps each under 0.5 m adds up until it crosses 0.5 m.
        if (lastAcceptedLat.isNaN()) {
          // The first fix only seeds the reference and adds no distance.
          lastAcceptedLat = lat
          lastAcceptedLon = lon
        }
        if (alt.isFinite()) {
          // The first altitude sets the baseline. Later changes are counted once they reach 2 m,
          // so a slow climb 100 → 101 → 102.5 adds 2.5 m of gain at the third fix.
          if (lastAccumulatedAltM.isNaN()) {
            lastAccumulatedAltM = alt
          } else {
            val delta = alt - lastAccumulatedAltM
            if (abs(delta) >= ALTITUDE_NOISE_M) {
              if (delta > 0) elevGainAccum += delta else elevLossAccum += -delta
              lastAccumulatedAltM = alt
            }
          }
        }

        // Slope is rise over run across the window: a 3 m rise over 60 m gives 5 %. Below 1 m of
        // run it reports 0.
        val slopePct: Float = if (slopeWindow.size >= 2) {
          val a = slopeWindow.first()
          val b = slopeWindow.last()
          val d = b.first - a.first
          if (d > 1.0) ((b.second - a.second) / d * 100.0).toFloat() else 0f
        } else {
          0f
        }

        // Elapsed time is whole seconds: 1.2 km after 240 s gives 1.2 × 3600 / 240 = 18 km/h.
        val elapsedSec = ((ts - _state.value.startedAtMs) / 1000L).coerceAtLeast(0L)
        val distKm = (totalDistanceM / 1000.0).toFloat()
        val avgKmh = if (elapsedSec > 0) distKm * 3600f / elapsedSec else 0f

        // Atomic, and a fix that lands once stop() has run leaves the stopped state as it is.
        _state.update { cur -> if (!cur.recording) cur else cur.copy(
          recording = true,
          lastFixAtMs = ts,
          pointCount = cur.pointCount + 1,
          distanceKm = distKm,
          speedKmh = speedKmh,
          avgSpeedKmh = avgKmh,
          elevationGainM = elevGainAccum.toInt(),
          elevationLossM = elevLossAccum.toInt(),
          slopePct = slopePct,
          points = cur.points + Point(lat, lon, ts, alt, speedKmh),
        ) }
      }
    }

    // Callbacks are delivered on this thread's looper rather than the main thread.
    val thread = HandlerThread("wear-gps").also { it.start() }
    handlerThread = thread
    // If registration throws, callback stays null, so a later start() can try again.
    runCatching {
      client.requestLocationUpdates(req, cb, thread.looper)
      callback = cb
    }.onFailure { e -> Log.w(TAG, "requestLocationUpdates failed: ${e.message}") }
  }

  /** Arrête la collecte. Retourne le state final (points complets). */
  fun stop(): State {
    // Removing the callback before quitting the thread stops further deliveries to its looper.
    callback?.let { client.removeLocationUpdates(it) }
    callback = null
    handlerThread?.quitSafely()
    handlerThread = null
    // The copy keeps every recorded point; the state's own recording flag makes a late fix leave
    // this state as it is.
    val final = _state.value.copy(recording = false)
    _state.value = final
    return final
  }

  /**
   * Great-circle distance in metres by the haversine formula, using a mean Earth radius of 6,371
   * km.
   */
  private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).let { it * it } +
      cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
      sin(dLon / 2).let { it * it }
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
  }

  companion object {
    private const val TAG = "WearTripRecorder"
    // 1 fix/s.
    private const val UPDATE_INTERVAL_MS = 1_000L
    /**
     * Allows updates as often as every 500 ms when locations are available sooner than the 1 s
     * interval.
     */
    private const val MIN_UPDATE_INTERVAL_MS = 500L
    // Filtre fort : on ignore tout fix > 50 m d'incertitude.
    private const val MAX_ACCEPTED_ACCURACY_M = 50f
    // Bruit altitude noté 2 m : en dessous, on n'additionne pas (évite le faux
    // dénivelé cumulé sur plat).
    private const val ALTITUDE_NOISE_M = 2.0
    /**
     * Distance span of the slope window in metres.
     */
    private const val SLOPE_WINDOW_M = 60.0
  }
}
