package com.pos.shop.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Tells screens when shop data from the server was last applied to the session. */
class SyncManager {
    /**
     * Holds 0 until the first markApplied call.
     */
    private val _lastAppliedAt = MutableStateFlow(0L)
    val lastAppliedAt: StateFlow<Long> = _lastAppliedAt.asStateFlow()

    /**
     * Two calls while the clock reads 1000 give 1000, then 1001.
     */
    fun markApplied() {
        // Always moves forward, so two applies within one millisecond still emit.
        _lastAppliedAt.update { maxOf(System.currentTimeMillis(), it + 1) }
    }
}
