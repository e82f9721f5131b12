/*
 * Releases the optional tone generator on dispose, skipping null and ignoring any release error.
 */
package com.pos.shop.ui

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class ToneGeneratorDisposable(
    private val tone: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { tone?.release() }
    }
}
