package com.pos.shop.ui

/** Callbacks for the post-scan camera lock. */
private data class SaleScanLock(
    val lockedCode: () -> String?,
    val onLockedSeen: () -> Unit,
    val onClearExpired: () -> Boolean,
)

/** The lock callbacks, backed by the sale scanner's view model. */
private fun SaleScannerViewModel.scanLock() =
    SaleScanLock(::lockedBarcode, ::noteLockedSeen, ::clearLockIfExpired)

/**
 * Hands one camera frame's codes to the sale scanner. While the last added code stays in view only
 * the lock is refreshed; frames without it let the lock lapse, so the item can be scanned again.
 */
internal fun onSaleFrame(vm: SaleScannerViewModel, codes: List<String>, onCue: (Boolean) -> Unit) {
    val lock = vm.scanLock()
    val locked = lock.lockedCode()
    if (locked != null && codes.any { it.trim() == locked }) return lock.onLockedSeen()
    lock.onClearExpired()
    codes.firstOrNull()?.let { vm.onCameraBarcode(it, onCue) }
}
