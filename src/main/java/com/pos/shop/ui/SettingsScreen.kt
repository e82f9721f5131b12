/*
 * Compose screen for editing one shop's public profile: display name, phone, email, logo, currency
 * and timezone. Every field reads and writes a SettingsViewModel property directly, and saving and
 * logo upload run through that view model. A logo can come from the gallery picker, from the
 * camera, or from a pasted URL. The camera path requests permission when needed and writes into a
 * FileProvider URI in the cache directory. LogoPreview shows a freshly picked local image ahead of
 * the stored URL. Every logo and save button is disabled while vm.uploadingLogo or vm.saving is
 * true.
 */
package com.pos.shop.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import java.io.File

@Composable
fun SettingsScreen(displayName: String?, onBack: () -> Unit) {
  val graph = LocalGraph.current
  // viewModel() returns the same instance for this owner across recompositions, so the factory
  // builds the view model from the graph's repository and session only once.
  val vm: SettingsViewModel =
      viewModel(
          factory =
              viewModelFactory { initializer { SettingsViewModel(graph.repository, graph.session) } },
      )
  val session by graph.session.state.collectAsStateWithLifecycle()
  val context = LocalContext.current
  // Kept in state because the TakePicture callback receives only a success flag; the URI stored
  // here before launch is read back when the photo result arrives.
  val cameraUri = remember { mutableStateOf<Uri?>(null) }
  var showUrlField by remember { mutableStateOf(false) }

  val gallery =
      rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.uploadLogo(context, uri)
      }
  val takePicture =
      rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        // ok is false when the camera is cancelled, and then nothing is uploaded.
        if (ok && uri != null) vm.uploadLogo(context, uri)
      }
  // When permission is granted this repeats launchCamera's create-and-launch steps. A denial sets
  // vm.error, which ErrorText shows near the bottom of the form.
  val cameraPermission =
      rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
          // If createCameraUri returns null, the camera is not opened and no error is set.
          createCameraUri(context)?.let { uri ->
            cameraUri.value = uri
            takePicture.launch(uri)
          }
        } else {
          vm.error = "Camera permission is needed to take a logo photo"
        }
      }

  // The permission dialog is requested only when CAMERA is not already granted, so users who have
  // granted it go straight to the camera.
  fun launchCamera() {
    val granted =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    if (granted) {
      createCameraUri(context)?.let { uri ->
        cameraUri.value = uri
        takePicture.launch(uri)
      }
    } else {
      cameraPermission.launch(Manifest.permission.CAMERA)
    }
  }

  PosScaffold("Shop settings", displayName, onBack) { pad ->
    Column(
        Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Falls back to the view model's shopName when the session's shopName is blank.
      Text(
          "Shop name is fixed for login: ${session.shopName.ifBlank { vm.shopName }}. " +
              "Update the public profile, currency, and timezone for this shop only.",
      )
      OutlinedTextField(
          vm.displayName,
          { vm.displayName = it },
          label = { Text("Display name") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
      )
      OutlinedTextField(
          vm.phone,
          { vm.phone = it },
          label = { Text("Phone") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
      )
      OutlinedTextField(
          vm.email,
          { vm.email = it },
          label = { Text("Email") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
      )

      Text("Logo", style = MaterialTheme.typography.titleMedium)
      Text(
          "Use a photo from the gallery, take a picture, pick any image/icon, or paste a URL.",
      )
      LogoPreview(vm.localPreview, vm.logoUrl)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            enabled = !vm.uploadingLogo && !vm.saving,
            onClick = { gallery.launch("image/*") },
        ) { Text("Gallery") }
        OutlinedButton(
            enabled = !vm.uploadingLogo && !vm.saving,
            onClick = { launchCamera() },
        ) { Text("Take photo") }
        OutlinedButton(
            enabled = !vm.uploadingLogo && !vm.saving,
            onClick = { showUrlField = !showUrlField },
        ) { Text("Paste URL") }
        // Remove is shown only when there is a non-blank URL or a local preview to clear.
        if (vm.logoUrl.isNotBlank() || vm.localPreview != null) {
          TextButton(
              enabled = !vm.uploadingLogo && !vm.saving,
              onClick = { vm.clearLogo() },
          ) { Text("Remove") }
        }
      }
      if (vm.uploadingLogo) Text("Uploading logo…")
      if (showUrlField) {
        // Edits vm.logoUrl in place, and the preview updates as the user types. The URL is kept
        // only when Save is tapped.
        OutlinedTextField(
            vm.logoUrl,
            { vm.logoUrl = it },
            label = { Text("Logo image URL") },
            placeholder = { Text("https://…") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text("Paste a link, then tap Save below to keep it.")
      }

      OutlinedTextField(
          vm.currency,
          { if (it.length <= 8) vm.currency = it },
          label = { Text("Currency (e.g. AED)") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
      )
      OutlinedTextField(
          vm.timezone,
          { vm.timezone = it },
          label = { Text("Timezone (IANA, e.g. Asia/Dubai)") },
          placeholder = { Text("UTC") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
      )
      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Quick picks only: a chip shows as selected when vm.timezone matches its text exactly. A
        // typed "asia/dubai" selects no chip, because the comparison is case-sensitive.
        val zones = listOf(
            "UTC",
            "Asia/Dubai",
            "Asia/Riyadh",
            "Asia/Qatar",
            "Europe/Istanbul",
            "Africa/Cairo",
            "Europe/London",
            "America/New_York",
        )
        zones.forEach { z ->
          FilterChip(selected = vm.timezone == z, onClick = { vm.timezone = z }, label = { Text(z) })
        }
      }

      ErrorText(vm.error)
      vm.message?.let { Text(it) }
      // The button is disabled both while saving and while a logo upload is in progress.
      LargeButton(if (vm.saving) "Saving…" else "Save", { vm.save() }, enabled = !vm.saving && !vm.uploadingLogo)
    }
  }
}

@Composable
private fun LogoPreview(preview: Uri?, url: String) {
  val size = 112.dp
  Box(
      Modifier
          .size(size)
          .clip(RoundedCornerShape(16.dp))
          .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
          .background(MaterialTheme.colorScheme.surfaceVariant),
      contentAlignment = Alignment.Center,
  ) {
    // A local Uri wins over the URL, and a blank URL counts as no logo. For example, with preview
    // null and url "  ", model is null and the "No logo" placeholder is drawn.
    val model = preview ?: url.takeIf { it.isNotBlank() }
    if (model == null) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Image, contentDescription = null)
        Text("No logo", style = MaterialTheme.typography.labelMedium)
      }
    } else {
      AsyncImage(
          model = model,
          contentDescription = "Shop logo",
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Crop,
      )
    }
  }
}

/**
 * Builds a content URI for the camera to write into. The authority is packageName + ".files",
 * which has to match a FileProvider whose paths cover cacheDir. Otherwise getUriForFile throws,
 * and the exception is turned into null here.
 */
private fun createCameraUri(context: Context): Uri? =
    try {
      // The timestamp gives each photo its own file name. The file is not created here; the camera
      // app writes into it through the URI.
      val file = File(context.cacheDir, "shop_logo_${System.currentTimeMillis()}.jpg")
      FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    } catch (_: Exception) {
      null
    }
