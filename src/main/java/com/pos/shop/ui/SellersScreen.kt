/*
 * Two Compose screens for managing a shop's users, both taking their repository from LocalGraph.
 * The list screen reloads sellers each time it resumes. It passes a tapped seller, or null from
 * the add button, to onOpen. The form screen keeps its fields in SellerFormViewModel and calls
 * onBack once the view model reports saved. It seeds the view model from graph.pendingSeller,
 * which must be set before navigating here, and passes null instead when pendingSellerIsNew is
 * true.
 */
package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pos.shop.data.Seller

/** Sellers list for a shop. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SellersScreen(
    displayName: String?,
    onBack: () -> Unit,
    onOpen: (Seller?) -> Unit
) {
    val graph = LocalGraph.current
    val vm: SellersViewModel = viewModel { SellersViewModel(graph.repository) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle reruns refresh every time the lifecycle reaches RESUMED, so coming back
    // from the form reloads the list; keying the effect on lifecycle keeps recomposition from
    // starting a second collector.
    LaunchedEffect(lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.refresh() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Users") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(NavBack, contentDescription = null) } }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { onOpen(null) }) { Icon(Add, contentDescription = "Add user") }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // A null displayName shows as empty text rather than hiding the line.
            Text(displayName ?: "", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            ErrorText(vm.error)
            // The empty message needs all three conditions, so a load still running or a failed
            // load never claims the shop has no users.
            if (!vm.loading && vm.sellers.isEmpty() && vm.error == null) {
                EmptyText("No users yet. Add sellers or admins for this shop.")
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying rows by id keeps each row's state attached to its seller across
                // refreshes; duplicate ids would make LazyColumn throw.
                items(vm.sellers, key = { it.id }) { seller ->
                    SellerItem(seller, onOpen)
                }
            }
        }
    }
}

/** Create a new seller or edit an existing one. */
@Composable
fun SellerFormScreen(onBack: () -> Unit, displayName: String?) {
    val graph = LocalGraph.current
    // The viewModel factory runs only when no view model exists yet for this owner, so
    // pendingSeller and pendingSellerIsNew are read once and later changes do not reach an open
    // form; takeUnless yields null for a new user even if an older seller is still stored.
    val vm: SellerFormViewModel = viewModel {
        SellerFormViewModel(graph.repository, graph.pendingSeller.takeUnless { graph.pendingSellerIsNew })
    }
    var confirmDisable by remember { mutableStateOf(false) }
    // Keyed on saved, the effect relaunches whenever the flag changes but navigates back only when
    // it is true.
    LaunchedEffect(vm.saved) { if (vm.saved) onBack() }

    // A null sellerId marks the form as creating a user, which also switches the password label
    // and placeholder below.
    PosScaffold(if (vm.sellerId == null) "New user" else "Edit user", displayName, onBack) { padding ->
        Column(
            Modifier.padding(padding).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(vm.displayName, { vm.displayName = it }, label = { Text("Display name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(vm.username, { vm.username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                vm.password,
                { vm.password = it },
                label = { Text(if (vm.sellerId == null) "Password" else "New password") },
                placeholder = { if (vm.sellerId != null) Text("Leave blank to keep the current password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            Text("Role")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Roles are plain strings; a role other than "SELLER" or "ADMIN" leaves both chips
                // unselected until one is tapped.
                FilterChip(selected = vm.role == "SELLER", onClick = { vm.role = "SELLER" }, label = { Text("Seller") })
                FilterChip(selected = vm.role == "ADMIN", onClick = { vm.role = "ADMIN" }, label = { Text("Admin") })
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(if (vm.active) "Active" else "Disabled")
                Switch(checked = vm.active, onCheckedChange = { vm.active = it })
            }
            ErrorText(vm.error)
            Spacer(Modifier.height(8.dp))
            // Only turning off a user who was active (wasActive true, active now false) goes
            // through the confirmation; any other combination saves at once, and the button stays
            // disabled while saving so a second tap cannot start another save.
            LargeButton(
                if (vm.saving) "Saving…" else "Save",
                onClick = {
                    if (vm.wasActive && !vm.active) confirmDisable = true else vm.save()
                },
                enabled = !vm.saving
            )
        }
    }
    if (confirmDisable) {
        // A blank display name falls back to "this user" so the message still reads as a sentence.
        val name = vm.displayName.ifBlank { "this user" }
        ConfirmDialog(
            title = "Disable user",
            message = "Disable $name? They will not be able to log in. Orders already stored keep their name.",
            confirmLabel = "Disable",
            onConfirm = { confirmDisable = false; vm.save() },
            onDismiss = { confirmDisable = false }
        )
    }
}
