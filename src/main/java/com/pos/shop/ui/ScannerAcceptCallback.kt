/*
 * Bundles everything accept needs into a one-argument callback for scanned code strings. Each call
 * passes the same AtomicBoolean and flash state, so whatever accept stores in them carries over
 * between scans.
 */
package com.pos.shop.ui

import android.media.ToneGenerator
import android.view.View
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

internal class ScannerAcceptCallback(
    private val delivered: AtomicBoolean,
    private val scope: CoroutineScope,
    private val tone: ToneGenerator,
    private val view: View,
    private val onBarcode: (String) -> Unit,
    private val flash: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(code: String) =
        accept(delivered, scope, tone, view, onBarcode, flash, code)
}
