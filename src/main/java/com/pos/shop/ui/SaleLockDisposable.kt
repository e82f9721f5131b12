/*
 * Clears the view model's sale lock when its Compose effect is disposed.
 */
package com.pos.shop.ui

import androidx.compose.runtime.DisposableEffectResult

class SaleLockDisposable(private val vm: SaleScannerViewModel) : DisposableEffectResult {
    override fun dispose() =
        vm.clearLockOnLeave()
}
