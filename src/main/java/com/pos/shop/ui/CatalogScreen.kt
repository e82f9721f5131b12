/*
 * Shows a screen for adding and removing the shop's categories and brands, driven by a
 * CatalogViewModel that holds both lists, the two draft names, a busy flag and the error and
 * message texts. The composable only reads that state and forwards typing and clicks to the view
 * model. The lists are loaded through refresh, which the lifecycle triggers. Every add and remove
 * button is disabled while vm.busy is true.
 */
package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun CatalogScreen(displayName: String?, onBack: () -> Unit) {
    val graph = LocalGraph.current
    // The factory lambda only runs when no CatalogViewModel exists yet for this owner, so the view
    // model keeps its state across recompositions.
    val vm: CatalogViewModel = viewModel { CatalogViewModel(graph.repository) }
    // repeatOnLifecycle reruns its block each time the lifecycle reaches RESUMED, so refresh also
    // runs on first display, not only on return.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Reload the lists every time the screen comes back to the foreground.
    LaunchedEffect(lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.refresh() } }
    // The scaffold padding goes on first, then the keyboard insets, so the scrolling column clears
    // both the bars and the soft keyboard.
    PosScaffold("Categories & brands", displayName, onBack) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Manage the lists your shop uses on products. Typing a new name on a product also saves it here.")

            Text("Categories", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(vm.newCategory, { vm.newCategory = it }, label = { Text("New category") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // A draft of only spaces, such as "  ", fails isNotBlank and keeps the button
            // disabled.
            LargeButton("Add category", onClick = vm::addCategory, enabled = !vm.busy && vm.newCategory.isNotBlank())
            vm.categories.forEach { cat ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(cat.name)
                    // The whole category item is passed to deleteCategory, not just its name.
                    TextButton(onClick = { vm.deleteCategory(cat) }, enabled = !vm.busy) { Text("Remove") }
                }
                HorizontalDivider()
            }
            if (vm.categories.isEmpty()) EmptyText("No categories yet.")

            Text("Brands", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(vm.newBrand, { vm.newBrand = it }, label = { Text("New brand") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The same blank-name rule as for categories applies here.
            LargeButton("Add brand", onClick = vm::addBrand, enabled = !vm.busy && vm.newBrand.isNotBlank())
            vm.brands.forEach { brand ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(brand.name)
                    TextButton(onClick = { vm.deleteBrand(brand) }, enabled = !vm.busy) { Text("Remove") }
                }
                HorizontalDivider()
            }
            if (vm.brands.isEmpty()) EmptyText("No brands yet.")

            // Both texts appear below both lists, and the message line is omitted while it is
            // null.
            ErrorText(vm.error)
            vm.message?.let { Text(it) }
        }
    }
}
