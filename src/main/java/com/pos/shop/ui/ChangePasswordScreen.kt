package com.pos.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Asks for a new password before the user can go on; the user may log out instead. */
@Composable
fun ChangePasswordScreen(username: String?, onChanged: () -> Unit, onLoggedOut: () -> Unit) {
    val graph = LocalGraph.current
    // Created once per back stack entry, so the typed fields survive recomposition and rotation.
    val vm: PasswordViewModel = viewModel { PasswordViewModel(graph.repository) }
    // There is no back arrow, so the only ways out are a successful change or logging out.
    PosScaffold("Change password", username, onLogout = onLoggedOut) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Choose a new password to continue.")
            PasswordField("Current password", vm.current) { vm.current = it }
            PasswordField("New password", vm.next) { vm.next = it }
            PasswordField("Confirm new password", vm.confirm) { vm.confirm = it }
            ErrorText(vm.error)
            // Disabled while loading so that a second tap cannot send the change twice. submit
            // gets onChanged to call.
            LargeButton(if (vm.loading) "Saving…" else "Change password", { vm.submit(onChanged) }, enabled = !vm.loading)
        }
    }
}

@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    // Masks the input. The same field serves the current, new and confirm passwords.
    OutlinedTextField(
        value, onChange,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
}
