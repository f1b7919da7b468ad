/*
 * Decodes each Data Layer item whose path is TripStats.PATH into TripStats and publishes it to
 * WearStatsRepository. Items on other paths are skipped, and a failed decode only logs, so one bad
 * item doesn't stop the rest of the buffer.
 */
package com.eltatec.wear

import android.util.Log
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService

/**
 * Recibe los stats sincronizados vía Wearable Data Layer y los publica
 * al [WearStatsRepository].
 */
class WearStatsListenerService : WearableListenerService() {

    override fun onDataChanged(buffer: DataEventBuffer) {
        for (event in buffer) {
            val item = event.dataItem
            // The path is compared exactly, so sub-paths under TripStats.PATH are skipped too.
            if (item.uri.path != TripStats.PATH) continue
            try {
                val stats = TripStats.fromDataMap(DataMapItem.fromDataItem(item).dataMap)
                WearStatsRepository.update(stats)
            } catch (t: Throwable) {
                Log.w(TAG, "decode failed: ${t.message}")
            }
        }
    }

    companion object {
        private const val TAG = "WearStatsListener"
    }
}
