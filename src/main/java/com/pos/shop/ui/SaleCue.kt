/*
 * Adapts a tone generator and view into a function that passes each success flag to cue.
 */
package com.pos.shop.ui

import android.media.ToneGenerator
import android.view.View

internal class SaleCue(
    private val tone: ToneGenerator,
    private val view: View,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) =
        cue(tone, view, ok)
}
