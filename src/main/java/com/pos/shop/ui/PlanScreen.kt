package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun PlanScreen(displayName: String?, onBack: () -> Unit) {
    val graph = LocalGraph.current
    val vm: PlanViewModel = viewModel { PlanViewModel(graph.repository, graph.session) }
    // Collected with the lifecycle, so the header follows session changes while the screen is
    // visible.
    val session by graph.session.state.collectAsStateWithLifecycle()
    PosScaffold("Subscription plan", displayName, onBack) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null maxProducts means no limit, e.g. "3/5 products" or "3/∞ products".
            Text("Current plan: ${session.planName} · ${session.productCount}/${session.maxProducts ?: "∞"} products")
            if (vm.loading) CircularProgressIndicator()
            vm.plans.forEach { plan ->
                val current = plan.name == vm.currentPlanName
                HorizontalDivider()
                Text(plan.name, style = MaterialTheme.typography.titleMedium)
                // Prices are always labelled AED, whatever currency the shop uses.
                Text("${plan.priceAedMonth} AED / month · ${plan.maxProducts?.let { "up to $it products" } ?: "unlimited products"}")
                // Disabled for the current plan, and for every plan while a save is running.
                LargeButton(
                    if (current) "Current plan" else "Choose ${plan.name}",
                    { vm.select(plan.code) },
                    enabled = !current && !vm.saving,
                )
            }
            ErrorText(vm.error)
            vm.message?.let { Text(it) }
        }
    }
}
