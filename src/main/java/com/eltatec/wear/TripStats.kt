/*
 * Trip stats cross the Wearable Data Layer as a DataMap keyed by the short constants in the Keys
 * companion. toDataMap writes every field plus a timestamp, and fromDataMap reads the fields back,
 * so both must use the same key and type for each field.
 */
package com.eltatec.wear

import com.google.android.gms.wearable.DataMap

/**
 * Stats de viaje que viajan por el Wearable Data Layer bajo [PATH],
 * serializados con [toDataMap] y leídos con [fromDataMap].
 */
data class TripStats(
    val recording: Boolean = false,
    val speedKmh: Float = 0f,
    val avgSpeedKmh: Float = 0f,
    val distanceKm: Float = 0f,
    val elevationGainM: Int = 0,
    val elevationLossM: Int = 0,
    val slopePct: Float = 0f,
    val durationS: Long = 0L,
    val vehicleType: String = "CAR",
) {
    companion object Keys {
        const val PATH = "/trip_stats"
        const val RECORDING = "rec"
        const val SPEED = "sp"
        const val AVG_SPEED = "as"
        const val DISTANCE = "ds"
        const val ELEV_GAIN = "eg"
        const val ELEV_LOSS = "el"
        const val SLOPE = "sl"
        const val DURATION = "du"
        const val VEHICLE = "vt"
        const val TS = "ts"

        /**
         * A missing key yields the same default as the constructor, so a partial map still
         * decodes; a map without VEHICLE comes back as "CAR".
         */
        fun fromDataMap(dm: DataMap): TripStats = TripStats(
            recording = dm.getBoolean(RECORDING, false),
            speedKmh = dm.getFloat(SPEED, 0f),
            avgSpeedKmh = dm.getFloat(AVG_SPEED, 0f),
            distanceKm = dm.getFloat(DISTANCE, 0f),
            elevationGainM = dm.getInt(ELEV_GAIN, 0),
            elevationLossM = dm.getInt(ELEV_LOSS, 0),
            slopePct = dm.getFloat(SLOPE, 0f),
            durationS = dm.getLong(DURATION, 0L),
            vehicleType = dm.getString(VEHICLE, "CAR"),
        )
    }

    fun toDataMap(): DataMap = DataMap().apply {
        putBoolean(RECORDING, recording)
        putFloat(SPEED, speedKmh)
        putFloat(AVG_SPEED, avgSpeedKmh)
        putFloat(DISTANCE, distanceKm)
        putInt(ELEV_GAIN, elevationGainM)
        putInt(ELEV_LOSS, elevationLossM)
        putFloat(SLOPE, slopePct)
        putLong(DURATION, durationS)
        putString(VEHICLE, vehicleType)
        // fromDataMap never reads TS; it only makes two maps built from equal stats differ from
        // each other.
        putLong(TS, System.currentTimeMillis())
    }
}
