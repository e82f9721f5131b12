package com.pos.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pos.shop.AppGraph
import com.pos.shop.data.CartLine
import com.pos.shop.data.OrderSummary
import com.pos.shop.data.Product
import com.pos.shop.data.Seller
import com.pos.shop.data.Session
import com.pos.shop.data.formatMoney
import com.pos.shop.data.formatTimestamp
import com.pos.shop.data.isWeightSale
import com.pos.shop.data.orderLineAmountText
import com.pos.shop.data.stockLabel
import kotlinx.coroutines.flow.filterNotNull

/** The process-wide graph, provided by PosNav. */
val LocalGraph = staticCompositionLocalOf<AppGraph> { error("No AppGraph provided") }

/** The app's nav controller, provided by PosNav. */
val LocalNav = staticCompositionLocalOf<NavHostController> { error("No NavHostController provided") }

/**
 * Auto-mirrored, so the arrow flips in right-to-left layouts.
 */
val NavBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
val Add: ImageVector get() = Icons.Filled.Add

/**
 * Tests find the back arrow by its "Back" description.
 */
@Composable
fun BackIcon() = Icon(NavBack, contentDescription = "Back")

@Composable
fun CameraIcon(modifier: Modifier = Modifier) =
    Icon(Icons.Filled.PhotoCamera, contentDescription = null, modifier = modifier)

/** Screen frame: a top bar with title and subtitle, an optional back arrow and log-out action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosScaffold(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)? = null,
    onLogout: (() -> Unit)? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // content receives the scaffold's insets. Callers must apply them as padding, or their content
    // runs under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title)
                        // A null or blank subtitle shows no second line.
                        if (!subtitle.isNullOrBlank()) {
                            Text(subtitle, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                },
                navigationIcon = { if (onBack != null) IconButton(onBack) { BackIcon() } },
                actions = { if (onLogout != null) TextButton(onLogout) { Text("Log out") } },
            )
        },
        content = content,
    )
}

@Composable
fun LargeButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Full width and at least 56dp tall, whatever the label length.
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = enabled) {
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}

/** Shows nothing for a null or blank message. */
@Composable
fun ErrorText(message: String?) {
    if (message.isNullOrBlank()) return
    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
}

@Composable
fun EmptyText(text: String) {
    Text(text, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back does the same as Cancel. Confirming does not close the
    // dialog by itself: the caller must stop showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
fun MoneyRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/** One cart line; unit lines get − and + buttons, weight lines are edited in the scanner. */
@Composable
fun LineRow(
    line: CartLine,
    currency: String,
    onInc: () -> Unit,
    onDec: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the leftover width, so the buttons stay at the right edge.
        Column(Modifier.weight(1f)) {
            Text(line.name, style = MaterialTheme.typography.titleMedium)
            Text(orderLineAmountText(line.saleType, line.quantity, line.weightGrams, line.sellingPrice, currency))
            Text(formatMoney(line.lineTotal, currency), fontWeight = FontWeight.SemiBold)
        }
        // Weight lines get no steppers, since a gram amount does not move by one unit. Their
        // weight is changed in the scanner.
        if (!line.isWeight) {
            OutlinedButton(onDec) { Text("−") }
            OutlinedButton(onInc) { Text("+") }
        }
        TextButton(onRemove) { Text("Remove") }
    }
    HorizontalDivider()
}

@Composable
fun ProductRow(product: Product, onClick: () -> Unit, session: Session) {
    // Weight products are priced per kilogram, e.g. "4.50 AED / kg".
    val perKg = if (isWeightSale(product.saleType)) " / kg" else ""
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(product.name, style = MaterialTheme.typography.titleMedium)
        Text(
            "${product.barcode} · ${formatMoney(product.sellingPrice, session.currency)}$perKg · " +
                "Stock ${stockLabel(product.saleType, product.stockQuantity)}",
        )
        // Joins category and brand with a dot. When both are null the line is left out.
        listOfNotNull(product.category, product.brand).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
    }
    HorizontalDivider()
}

@Composable
fun OrderSummaryRow(order: OrderSummary, onOpen: (Long) -> Unit, session: Session) {
    // The whole row is the click target and passes only the order id.
    Column(Modifier.fillMaxWidth().clickable { onOpen(order.id) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(
            "Order #${order.id} · ${formatMoney(order.total, session.currency)}",
            style = MaterialTheme.typography.titleMedium,
        )
        // The time uses the session's timezone, not the device's.
        Text("${order.sellerName} · ${order.itemCount} items · ${formatTimestamp(order.createdAt, session.timezone)}")
    }
    HorizontalDivider()
}

@Composable
fun SellerItem(seller: Seller, onOpen: (Seller?) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onOpen(seller) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(seller.displayName, style = MaterialTheme.typography.titleMedium)
        // Any role other than ADMIN is shown as Seller.
        val role = if (seller.role == "ADMIN") "Admin" else "Seller"
        Text("${seller.username} · $role · ${if (seller.active) "Active" else "Disabled"}")
    }
    HorizontalDivider()
}

/**
 * Hands on, once, the barcode that ScannerScreen leaves as "scannedBarcode" in this screen's
 * back stack entry.
 */
@Composable
fun BarcodeEffect(onBarcode: (String) -> Unit) {
    // Does nothing when the lifecycle owner is not a navigation back stack entry.
    val entry = LocalLifecycleOwner.current as? NavBackStackEntry ?: return
    // The collector starts once per entry, so it reads the newest callback through this.
    val latest by rememberUpdatedState(onBarcode)
    LaunchedEffect(entry) {
        val handle = entry.savedStateHandle
        // The key is cleared before the code is handed on, so a recomposition or restored state
        // does not deliver the same scan again.
        handle.getStateFlow<String?>(SCANNED_BARCODE, null).filterNotNull().collect { code ->
            handle[SCANNED_BARCODE] = null
            latest(code)
        }
    }
}

/**
 * Must match the key the scanner writes into the back stack entry.
 */
private const val SCANNED_BARCODE = "scannedBarcode"
