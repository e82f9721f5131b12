package com.pos.shop.ui

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ToneGeneratorDisposable(
    private val disposableScope: DisposableEffectScope,
    private val tone: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null tone is skipped, and a failing release is swallowed so disposal still completes.
        with(disposableScope) { runCatching { tone?.release() } }
    }
}
