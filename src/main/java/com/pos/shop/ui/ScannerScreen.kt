package com.pos.shop.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Scans one barcode with the camera and hands it back to the screen that opened it. */
@Composable
fun ScannerScreen(onDismiss: () -> Unit, onBarcode: (String) -> Unit) {
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val tone = rememberTone()
    // Remembered, so that only one code is ever delivered, even while frames keep arriving during
    // the delay.
    val delivered = remember { AtomicBoolean(false) }
    val flash = remember { mutableStateOf(false) }
    val accept = remember(tone) { ScannerAcceptCallback(delivered, scope, tone, view, onBarcode, flash) }
    PosScaffold("Scan barcode", null, onBack = onDismiss) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Point the camera at a barcode.")
            // Turns green once a code is taken. This screen never passes the error state.
            Box(Modifier.fillMaxWidth().height(360.dp).flashBorder(flash.value, false)) {
                // Only the first code in a frame is offered.
                CameraPreview({ codes -> codes.firstOrNull()?.let(accept) }, Modifier.fillMaxSize())
            }
            LargeButton("Cancel", onDismiss)
        }
    }
}

/** Delivers the first scanned code once, with a beep and a short flash before handing it on. */
internal fun accept(
    delivered: AtomicBoolean,
    scope: CoroutineScope,
    tone: ToneGenerator,
    view: View,
    onBarcode: (String) -> Unit,
    flash: MutableState<Boolean>,
    code: String,
) {
    val value = code.trim()
    // Blank codes are ignored. compareAndSet lets only the first non-blank code through, even if
    // more arrive before the delay ends.
    if (value.isEmpty() || !delivered.compareAndSet(false, true)) return
    scope.launch {
        flash.value = true
        cue(tone, view, true)
        // The 250 ms pause lets the green flash and the beep show before onBarcode runs.
        delay(250)
        onBarcode(value)
    }
}

/** A beep and a tap on success, a low tone and a long buzz on failure. */
internal fun cue(tone: ToneGenerator, view: View, ok: Boolean) {
    // A failing tone must not stop the haptic cue from running.
    runCatching { tone.startTone(if (ok) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_NACK, 150) }
    view.performHapticFeedback(if (ok) HapticFeedbackConstants.VIRTUAL_KEY else HapticFeedbackConstants.LONG_PRESS)
}

@Composable
internal fun rememberTone(): ToneGenerator {
    // Plays on the music stream at volume 80 on ToneGenerator's 0–100 scale.
    val tone = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }
    // Disposed together with the composable that remembers it.
    DisposableEffect(tone) { ToneGeneratorDisposable(tone) }
    return tone
}

/** Green while a scan is taken, red on a refused one. */
internal fun Modifier.flashBorder(success: Boolean, error: Boolean): Modifier = border(
    width = if (success || error) 6.dp else 1.dp,
    color = when {
        // Success wins when both flags are set.
        success -> Color(0xFF1E9E5A)
        error -> Color(0xFFC62828)
        else -> Color.Gray
    },
)

/**
 * Back-camera preview whose frames go through ML Kit; [onCodes] gets each frame's barcode values
 * (an empty list when none is seen). Without a camera or its permission the preview stays blank.
 */
@Composable
internal fun CameraPreview(onCodes: (List<String>) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val latest by rememberUpdatedState(onCodes)
    // Checked once on first composition. After that it changes only through the permission result.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks once on first composition. A refusal leaves the message in place.
    LaunchedEffect(Unit) { if (!granted) permission.launch(Manifest.permission.CAMERA) }
    if (!granted) {
        Text("Camera permission is needed to scan.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        return
    }
    // Remembered so the camera stays bound to the same surface across recompositions.
    val previewView = remember { PreviewView(context) }
    AndroidView({ previewView }, modifier)
    // Keyed on the lifecycle owner: a new owner tears the camera down and binds it again.
    DisposableEffect(owner) {
        val future = ProcessCameraProvider.getInstance(context)
        val executor = Executors.newSingleThreadExecutor()
        val scanner = BarcodeScanning.getClient()
        // Frames that arrive while one is being analysed are dropped, and only the latest is kept.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Analysis runs on its own single thread. latest ensures the newest onCodes is called.
        analysis.setAnalyzer(executor) { proxy -> analyze(scanner, proxy) { latest(it) } }
        future.addListener({
            // No camera, or none free: binding fails and the preview stays blank.
            runCatching {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // Unbinds first, so use cases from an earlier binding do not keep holding the
                // camera.
                provider.unbindAll()
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }
        }, ContextCompat.getMainExecutor(context))
        // Receives everything created here, so leaving the screen can release it.
        CameraPreviewDisposable(analysis, executor, scanner, future)
    }
}

@androidx.annotation.OptIn(markerClass = [ExperimentalGetImage::class])
private fun analyze(scanner: BarcodeScanner, proxy: ImageProxy, onCodes: (List<String>) -> Unit) {
    // A frame without an image is closed at once. Every frame must be closed, or analysis stops
    // getting new ones.
    val image = proxy.image ?: return proxy.close()
    // The complete listener closes the frame on both success and failure. On failure onCodes is
    // not called.
    scanner.process(InputImage.fromMediaImage(image, proxy.imageInfo.rotationDegrees))
        .addOnSuccessListener { codes -> onCodes(codes.mapNotNull { it.rawValue }) }
        .addOnCompleteListener { proxy.close() }
}
