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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pos.shop.R

@Composable
fun LoginScreen(
    initialUrl: String,
    initialShopName: String,
    onSuccess: (role: String, mustChangePassword: Boolean) -> Unit,
) {
    val graph = LocalGraph.current
    // The initial address and shop name only seed the fields. Later edits live in the view model
    // across recomposition and rotation.
    val vm: LoginViewModel = viewModel { LoginViewModel(graph.repository, initialUrl, initialShopName) }
    // This screen offers neither a back arrow nor a log-out action.
    PosScaffold(stringResource(R.string.app_name), null) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The Uri keyboard eases typing an address. The placeholder is only a hint and is
            // never sent as a value.
            OutlinedTextField(
                vm.baseUrl, { vm.baseUrl = it },
                label = { Text("Server address") },
                placeholder = { Text("https://shop.example.com") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(vm.shopName, { vm.shopName = it }, label = { Text("Shop name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(vm.username, { vm.username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                vm.password, { vm.password = it },
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            ErrorText(vm.error)
            // Disabled while a login is in flight. onSuccess receives the role and whether a
            // password change is required.
            LargeButton(if (vm.loading) "Logging in…" else "Log in", { vm.submit(onSuccess) }, enabled = !vm.loading)
        }
    }
}
