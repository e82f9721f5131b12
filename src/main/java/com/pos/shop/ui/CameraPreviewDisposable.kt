/*
 * Tears down a camera barcode scan when its Compose effect ends, in this order: stop frame
 * analysis, shut down the executor, close the scanner, then unbind the camera.
 */
package com.pos.shop.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class CameraPreviewDisposable(
    private val analysis: ImageAnalysis,
    private val executor: ExecutorService,
    private val scanner: BarcodeScanner,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        analysis.clearAnalyzer()
        executor.shutdown()
        scanner.close()
        // The camera is unbound only if the provider future has finished, so get() does not block;
        // a failed future or unbind error is swallowed.
        runCatching { if (future.isDone) future.get().unbindAll() }
    }
}
