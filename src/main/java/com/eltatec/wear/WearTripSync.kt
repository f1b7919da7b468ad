package com.eltatec.wear

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pushes a finished Wear trip to the paired phone via the Wearable DataClient API.
 *
 * Format: the trip is sent as JSON with abbreviated keys inside a single asset.
 */
object WearTripSync {

    private const val TAG = "WearTripSync"
    private const val PATH_PREFIX = "/wear_trip_upload"

    /**
     * Serializes the finished trip into JSON and writes it as a Data Layer asset.
     * Returns true once the data item was accepted, false for an empty trip or on failure.
     */
    suspend fun pushFinishedTrip(ctx: Context, trip: WearTripRecorder.State): Boolean = withContext(Dispatchers.IO) {
        if (trip.points.isEmpty()) {
            Log.w(TAG, "trip has 0 points — skip sync")
            return@withContext false
        }
        val payload = JSONObject().apply {
            put("st", trip.startedAtMs)
            put("et", trip.lastFixAtMs)
            put("dk", trip.distanceKm)
            put("ag", trip.elevationGainM)
            put("al", trip.elevationLossM)
            put("vt", trip.vehicleType)
            put("av", trip.avgSpeedKmh)
            val ptsArr = JSONArray()
            for (p in trip.points) {
                ptsArr.put(JSONObject().apply {
                    put("la", p.lat)
                    put("lo", p.lon)
                    put("ts", p.timestampMs)
                    put("sp", p.speedKmh)
                    // JSONObject.put throws on NaN or infinite doubles, so a missing altitude
                    // drops the "at" key instead of failing the whole trip.
                    if (p.altitudeM.isFinite()) put("at", p.altitudeM)
                })
            }
            put("pts", ptsArr)
        }
        // Data items have a small size limit, so the point list travels as an asset.
        val asset = Asset.createFromBytes(payload.toString().toByteArray(Charsets.UTF_8))
        // The path is keyed by start time, so pushing the same trip again replaces its data item
        // rather than adding a second one.
        val req = PutDataMapRequest.create("$PATH_PREFIX/${trip.startedAtMs}")
            .apply { dataMap.putAsset("trip", asset) }
            .asPutDataRequest()
            .setUrgent()
        try {
            // The application context avoids holding on to a caller's activity.
            Wearable.getDataClient(ctx.applicationContext).putDataItem(req).await()
            Log.i(TAG, "queued wear trip ${trip.startedAtMs} (${trip.points.size} pts) for sync")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "putDataItem failed: ${t.message}")
            false
        }
    }
}
