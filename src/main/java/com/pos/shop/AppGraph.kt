package com.pos.shop

import android.content.Context
import com.pos.shop.data.CartStore
import com.pos.shop.data.OrderDetail
import com.pos.shop.data.PosRepository
import com.pos.shop.data.PrinterStore
import com.pos.shop.data.Seller
import com.pos.shop.data.SessionStore
import com.pos.shop.data.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manual DI container. Holds the shared stores and repository, plus transient
 * cross-screen state.
 */
class AppGraph(context: Context) {
    /**
     * Built once per process by PosApplication.onCreate, so every screen reading posGraph() shares
     * these same store and cart instances.
     */
    val session = SessionStore(context)
    val printer = PrinterStore(context)
    val cart = CartStore()
    val syncManager = SyncManager()
    val repository = PosRepository(session, cart, syncManager)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate runs
     * launches already on the main thread without a redispatch.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ---- transient cross-screen state ----
    /** Last scanned barcode waiting to be consumed. */
    var pendingBarcode: String? = null

    /** Seller opened in the seller form. */
    var pendingSeller: Seller? = null
    /** True when the seller form opens to add a new seller. */
    var pendingSellerIsNew: Boolean = true

    /** Order being viewed or printed. */
    var pendingBill: OrderDetail? = null

    /**
     * Returns at once; the repository logout finishes later on the shared scope, so callers must
     * not assume it is done on return.
     */
    fun logout() {
        scope.launch { repository.logout() }
    }
}
