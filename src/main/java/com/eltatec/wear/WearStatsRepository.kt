package com.eltatec.wear

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repositorio in-memory + StateFlow que mantiene los últimos [TripStats]
 * recibidos. Es nulo hasta la primera actualización.
 */
object WearStatsRepository {
    private val _flow = MutableStateFlow<TripStats?>(null)
    val flow: StateFlow<TripStats?> = _flow.asStateFlow()

    /**
     * TripStats is a data class, so an equal update doesn't re-emit to collectors.
     */
    fun update(stats: TripStats) {
        _flow.value = stats
    }
}
