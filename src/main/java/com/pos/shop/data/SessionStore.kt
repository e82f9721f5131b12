/*
 * Holds the signed-in session in a private SharedPreferences file and mirrors it in a StateFlow.
 * read() loads the state once when the store is built. After that, every method writes its keys
 * and then replaces the in-memory Session with an updated copy, without reading from disk again.
 * One-off happenings, such as a required password change or a sign-out, go out on a separate
 * SharedFlow.
 */
package com.pos.shop.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persistent session + reactive changes (state, plus password-change and sign-out events). */
class SessionStore(context: Context) {
    /**
     * Must stay declared before _state, because read() runs inside _state's initializer and uses
     * prefs.
     */
    private val prefs = context.getSharedPreferences("pos_session", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(read())
    val state: StateFlow<Session> = _state.asStateFlow()

    /**
     * There is no replay, so only collectors already subscribed get an event; the extra buffer
     * lets the non-suspending tryEmit calls succeed while those collectors lag.
     */
    private val _events = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<SessionEvent> = _events.asSharedFlow()

    /**
     * Missing keys fall back to defaults; a stored -1 limit reads as null (unlimited), while a
     * missing limit reads as 100.
     */
    private fun read() = Session(
        baseUrl = prefs.getString(KEY_URL, "") ?: "",
        shopName = prefs.getString(KEY_SHOP_NAME, "") ?: "",
        shopDisplayName = prefs.getString(KEY_SHOP_DISPLAY, "") ?: "",
        token = prefs.getString(KEY_TOKEN, null),
        role = prefs.getString(KEY_ROLE, null),
        displayName = prefs.getString(KEY_NAME, null),
        mustChangePassword = prefs.getBoolean(KEY_MUST, false),
        currency = prefs.getString(KEY_CURRENCY, "USD") ?: "USD",
        timezone = prefs.getString(KEY_TIMEZONE, "UTC") ?: "UTC",
        planName = prefs.getString(KEY_PLAN_NAME, "Free") ?: "Free",
        productCount = prefs.getInt(KEY_PRODUCT_COUNT, 0),
        maxProducts = prefs.getInt(KEY_MAX_PRODUCTS, 100).let { if (it < 0) null else it },
        canAddProduct = prefs.getBoolean(KEY_CAN_ADD, true),
    )

    fun saveBaseUrl(url: String) {
        prefs.edit().putString(KEY_URL, url).apply()
        _state.value = _state.value.copy(baseUrl = url)
    }

    fun saveLogin(token: String, role: String, displayName: String, mustChangePassword: Boolean, shop: ShopDto?) {
        // The braces block is Kotlin's apply scope function, which adds shop keys only for a
        // non-null shop; the final apply() is the editor's asynchronous write, while the flow
        // updates at once.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ROLE, role)
            .putString(KEY_NAME, displayName)
            .putBoolean(KEY_MUST, mustChangePassword)
            .apply { if (shop != null) {
                putString(KEY_SHOP_NAME, shop.shopName); putString(KEY_SHOP_DISPLAY, shop.displayName)
                putString(KEY_CURRENCY, shop.currencyLabel); putString(KEY_TIMEZONE, shop.timezone)
                writePlan(this, shop)
            } }
            .apply()
        // With a null shop, the shop fields keep their current values; maxProducts uses if/else
        // rather than ?: because a null limit from a present shop means unlimited and must replace
        // the old value.
        _state.value = _state.value.copy(
            shopName = shop?.shopName ?: _state.value.shopName,
            shopDisplayName = shop?.displayName ?: _state.value.shopDisplayName,
            token = token, role = role, displayName = displayName, mustChangePassword = mustChangePassword,
            currency = shop?.currencyLabel ?: _state.value.currency,
            timezone = shop?.timezone ?: _state.value.timezone,
            planName = if (shop != null) shop.plan?.name ?: "Free" else _state.value.planName,
            productCount = shop?.productCount ?: _state.value.productCount,
            maxProducts = if (shop != null) shop.maxProducts else _state.value.maxProducts,
            canAddProduct = shop?.canAddProduct ?: _state.value.canAddProduct,
        )
    }

    /**
     * Overwrites every shop and plan field, so a shop without a limit sets maxProducts to null.
     */
    fun saveShop(shop: ShopDto) {
        prefs.edit()
            .putString(KEY_SHOP_NAME, shop.shopName).putString(KEY_SHOP_DISPLAY, shop.displayName)
            .putString(KEY_CURRENCY, shop.currencyLabel).putString(KEY_TIMEZONE, shop.timezone)
            .apply { writePlan(this, shop) }.apply()
        _state.value = _state.value.copy(
            shopName = shop.shopName, shopDisplayName = shop.displayName,
            currency = shop.currencyLabel, timezone = shop.timezone,
            planName = shop.plan?.name ?: "Free",
            productCount = shop.productCount,
            maxProducts = shop.maxProducts,
            canAddProduct = shop.canAddProduct,
        )
    }

    // productCount uses 0 default; maxProducts -1 means "null" (unlimited).
    private fun writePlan(editor: SharedPreferences.Editor, shop: ShopDto) {
        editor.putString(KEY_PLAN_NAME, shop.plan?.name ?: "Free")
            .putInt(KEY_PRODUCT_COUNT, shop.productCount)
            .putBoolean(KEY_CAN_ADD, shop.canAddProduct)
        // SharedPreferences cannot store a null Int, so unlimited is written as -1, which read()
        // turns back into null.
        editor.putInt(KEY_MAX_PRODUCTS, shop.maxProducts ?: -1)
    }

    /**
     * Changes only currency and timezone; shop name and plan stay as they were.
     */
    fun saveShop(currency: String, timezone: String) {
        prefs.edit().putString(KEY_CURRENCY, currency).putString(KEY_TIMEZONE, timezone).apply()
        _state.value = _state.value.copy(currency = currency, timezone = timezone)
    }

    /**
     * Clears the flag without an event, which re-arms requirePasswordChange.
     */
    fun markPasswordChanged() {
        prefs.edit().putBoolean(KEY_MUST, false).apply()
        _state.value = _state.value.copy(mustChangePassword = false)
    }

    /** Flags that a password change is required and emits the event once until it is cleared. */
    fun requirePasswordChange() {
        // Already flagged, so return before emitting a second event.
        if (_state.value.mustChangePassword) return
        prefs.edit().putBoolean(KEY_MUST, true).apply()
        _state.value = _state.value.copy(mustChangePassword = true)
        _events.tryEmit(SessionEvent.PasswordChangeRequired)
    }

    /**
     * Removes only credentials, role and name; the base URL, shop and plan data stay for the next
     * login.
     */
    fun clearAuth() {
        // Read before clearing, so a repeated call on a signed-out session emits no LoggedOut.
        val wasLoggedIn = _state.value.token != null
        prefs.edit().remove(KEY_TOKEN).remove(KEY_ROLE).remove(KEY_NAME)
            .putBoolean(KEY_MUST, false).apply()
        _state.value = _state.value.copy(token = null, role = null, displayName = null, mustChangePassword = false)
        if (wasLoggedIn) _events.tryEmit(SessionEvent.LoggedOut)
    }

    /**
     * Preference key names; renaming one leaves previously stored values unread.
     */
    private companion object {
        const val KEY_URL = "base_url"
        const val KEY_TOKEN = "token"
        const val KEY_ROLE = "role"
        const val KEY_NAME = "display_name"
        const val KEY_MUST = "must_change_password"
        const val KEY_SHOP_NAME = "shop_name"
        const val KEY_SHOP_DISPLAY = "shop_display_name"
        const val KEY_CURRENCY = "currency"
        const val KEY_TIMEZONE = "timezone"
        const val KEY_PLAN_NAME = "plan_name"
        const val KEY_PRODUCT_COUNT = "product_count"
        const val KEY_MAX_PRODUCTS = "max_products"
        const val KEY_CAN_ADD = "can_add_product"
    }
}
