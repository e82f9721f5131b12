package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pos.shop.data.formatGramsAsKg
import com.pos.shop.data.formatMoney

/** Continuous scanning into the cart, with typed entry and the panel for the last item. */
@Composable
fun SaleScannerScreen(onBackToCart: () -> Unit) {
    val graph = LocalGraph.current
    // The view model works on the shared cart, so scanned lines are already there when going back.
    val vm: SaleScannerViewModel = viewModel { SaleScannerViewModel(graph.repository, graph.cart) }
    val session by graph.session.state.collectAsStateWithLifecycle()
    val lines by graph.cart.lines.collectAsStateWithLifecycle()
    val view = LocalView.current
    val tone = rememberTone()
    // One cue for every scan, button and weight action on this screen.
    val onCue = remember(tone, view) { SaleCue(tone, view) }
    var typed by remember { mutableStateOf("") }
    // Keyed on vm, so it is set up once per view model and disposed when the screen leaves
    // composition.
    DisposableEffect(vm) { SaleLockDisposable(vm) }

    // Recomputed on every recomposition, which each change to lines triggers.
    val total = formatMoney(graph.cart.total(), session.currency)
    PosScaffold("Scan items", "${lines.size} lines · $total", onBack = onBackToCart) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The border flashes from the view model's success and error flags.
            Box(Modifier.fillMaxWidth().height(240.dp).flashBorder(vm.flashSuccess, vm.flashError)) {
                // Every frame's codes go to onSaleFrame, including the empty lists for frames with
                // no barcode.
                CameraPreview({ codes -> onSaleFrame(vm, codes, onCue) }, Modifier.fillMaxSize())
            }
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Type Code") },
                singleLine = true,
            )
            // The field is cleared right after the text is handed on, whatever the outcome.
            LargeButton("Add code", {
                vm.onManualBarcode(typed, onCue)
                typed = ""
            }, enabled = !vm.busy)
            vm.notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The panel shows the last item: unit items get steppers, and weight items ask for or
            // edit kilograms. Null shows nothing.
            when (val panel = vm.panel) {
                is ScannerPanel.UnitQty -> {
                    Text(panel.name, style = MaterialTheme.typography.titleMedium)
                    Text("Quantity ${panel.quantity} of ${panel.stock} in stock")
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton({ vm.changeQuantity(-1, onCue) }) { Text("−") }
                        OutlinedButton({ vm.changeQuantity(1, onCue) }) { Text("+") }
                    }
                }
                is ScannerPanel.WeightPrompt -> {
                    Text(panel.product.name, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${formatMoney(panel.product.sellingPrice, session.currency)} / kg · " +
                            "Stock ${formatGramsAsKg(panel.product.stockQuantity)} kg",
                    )
                    // The weight is typed in kilograms. The decimal keyboard does not block other
                    // characters.
                    WeightField(vm)
                    LargeButton("Add weight", { vm.confirmWeight(onCue) })
                }
                is ScannerPanel.WeightEdit -> {
                    Text(panel.name, style = MaterialTheme.typography.titleMedium)
                    Text("${formatGramsAsKg(panel.weightGrams)} kg of ${formatGramsAsKg(panel.stock)} kg in stock")
                    WeightField(vm)
                    LargeButton("Save weight", { vm.saveWeightEdit(onCue) })
                }
                null -> Unit
            }
            LargeButton("Back to cart", onBackToCart)
        }
    }
}

@Composable
private fun WeightField(vm: SaleScannerViewModel) {
    // Shared by the prompt and edit panels, which both read and write vm.weightInput.
    OutlinedTextField(
        value = vm.weightInput,
        onValueChange = { vm.weightInput = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Weight (kg)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}
