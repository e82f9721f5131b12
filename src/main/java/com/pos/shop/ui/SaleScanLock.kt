package com.pos.shop.ui

/** Callbacks for the post-scan camera lock. */
private data class SaleScanLock(
    val lockedCode: () -> String?,
    val onLockedSeen: () -> Unit,
    val onClearExpired: () -> Boolean,
)
