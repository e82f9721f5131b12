/*
 * Shows a reports screen with a sales summary, a per-seller breakdown and a low-stock list, all
 * held by a ReportsViewModel built from the graph's repository and session. The view model owns
 * filter state and results; the composable reads them and sends edits back through its properties
 * and methods. Sellers load once when the screen enters composition, while refreshAll runs each
 * time the lifecycle reaches RESUMED and on every pull-to-refresh. The displayed date range is
 * recomputed on each recomposition from the preset, the session timezone and the custom bounds.
 */
package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pos.shop.data.formatMoney
import com.pos.shop.data.rangeFor
import com.pos.shop.data.stockLabel

@Composable
fun ReportsScreen(displayName: String?, onBack: () -> Unit) {
    val graph = LocalGraph.current
    // The initializer runs only when no view model exists yet for this owner, so later
    // recompositions reuse the same instance and the repository and session it captured first.
    val vm: ReportsViewModel = viewModel { ReportsViewModel(graph.repository, graph.session) }
    // Collecting as state means a change to the session's timezone or currency recomposes the
    // screen, which recomputes the range and reformats every amount.
    val session by graph.session.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    LaunchedEffect(Unit) { vm.loadSellers() }
    // The block is cancelled whenever the lifecycle drops below RESUMED and restarted on return,
    // so refreshAll runs on first resume and again after each pause. Keying on the lifecycle
    // restarts the effect if the owner changes.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.refreshAll() }
    }

    val (from, to) = rangeFor(vm.preset, session.timezone, vm.customFrom, vm.customTo)
    val cur = session.currency

    PosScaffold("Reports", displayName, onBack) { padding ->
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = { vm.refreshAll() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            Column(
                Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Editing the custom bounds only stores them, and the report reloads when
                // onApplyCustom fires. A seller change stores the id and reloads at once.
                ReportFilters(
                    preset = vm.preset, from = from, to = to,
                    sellers = vm.sellers, sellerId = vm.sellerId,
                    onPreset = vm::selectPreset,
                    onFrom = { vm.customFrom = it },
                    onTo = { vm.customTo = it },
                    onSeller = { vm.sellerId = it; vm.refreshReport() },
                    onApplyCustom = vm::refreshReport,
                )

                ErrorText(vm.error)

                // Nothing is drawn here while the report or its summary is still null.
                vm.report?.summary?.let { summary ->
                    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Summary", style = MaterialTheme.typography.titleLarge)
                        MoneyRow("Orders", summary.orderCount.toString())
                        MoneyRow("Units sold", summary.unitsSold.toString())
                        MoneyRow("Revenue", formatMoney(summary.revenue, cur))
                        MoneyRow("Cost", formatMoney(summary.cost, cur))
                        MoneyRow("Gross profit", formatMoney(summary.grossProfit, cur))
                    }
                }

                // The seller breakdown is shown only when no seller filter is set.
                val bySeller = vm.report?.bySeller.orEmpty()
                // When no report is loaded, orEmpty gives an empty list, so the heading is hidden
                // too.
                if (vm.sellerId == null && bySeller.isNotEmpty()) {
                    Text("By seller", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
                    bySeller.forEach { s ->
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text(s.sellerName, style = MaterialTheme.typography.titleMedium)
                            Text("${s.orderCount} orders")
                            Text("Revenue ${formatMoney(s.revenue, cur)}")
                            Text("Gross profit ${formatMoney(s.grossProfit, cur)}")
                        }
                        HorizontalDivider()
                    }
                }

                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Low stock", style = MaterialTheme.typography.titleLarge)
                    // Make clear this list is not date-scoped.
                    Text("This list ignores the date and seller filters.")
                    // Only digits are kept, capped at 7 characters. Pasting "1a2b" leaves "12",
                    // and the largest value that can be typed is 9,999,999. An empty field stays
                    // possible.
                    OutlinedTextField(
                        value = vm.thresholdText,
                        onValueChange = { vm.thresholdText = it.filter(Char::isDigit).take(7) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Threshold") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // Typing a threshold does not reload anything. The list changes only through
                    // this button or another refresh.
                    LargeButton("Update low stock", onClick = vm::refreshLowStock)

                    val products = vm.lowStock?.products.orEmpty()
                    // A null lowStock means nothing has loaded, so no message appears. The
                    // threshold printed is the one returned with the result, which can differ from
                    // the field if it was edited afterwards.
                    if (vm.lowStock != null && products.isEmpty()) {
                        Text("No products at or below ${vm.lowStock?.threshold}.")
                    }
                    products.forEach { p ->
                        Text("${p.name}  ·  ${p.barcode}  ·  ${stockLabel(p.saleType, p.stockQuantity)} left")
                    }
                }
            }
        }
    }
}
