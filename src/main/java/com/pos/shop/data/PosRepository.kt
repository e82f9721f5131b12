/*
 * Wraps each backend call in an ApiResult, turning HTTP errors, network failures and unreadable
 * replies into user-facing messages, and applies each result to the session, cart and sync stores.
 * Every request goes through call, which gets the Retrofit service from service(). That service is
 * cached and rebuilt only when the session's base address changes. Its interceptor reads the token
 * on each request, so a new token takes effect without a rebuild. Successful catalogue writes bump
 * catalogVersion, and login stores the address and token that later calls read back from the
 * session.
 */
package com.pos.shop.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Talks to the POS backend with a Retrofit client rebuilt whenever the server
 * address changes, and keeps the session and cart stores in sync.
 */
class PosRepository(
    private val session: SessionStore,
    private val cart: CartStore,
    private val sync: SyncManager,
) {
    /**
     * serializeNulls makes null fields go out as explicit JSON nulls in request bodies. The same
     * instance also parses error bodies in call, so both directions share one configuration.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    /**
     * Cached service and the normalized base it was built for; service() reuses the cache only
     * while the two match. Volatile makes a rebuild on one thread visible to calls on others.
     */
    @Volatile private var api: PosApi? = null
    @Volatile private var apiBase: String? = null

    /**
     * Moves after each successful product or catalogue write. A StateFlow underneath, typed as a
     * plain Flow so that screens may chain distinctUntilChanged on it.
     */
    private val _catalogVersion = MutableStateFlow(0L)
    val catalogVersion: Flow<Long> = _catalogVersion.asStateFlow()

    /**
     * Bumps the version only on Ok, so a failed write never makes screens reload. The result
     * passes through unchanged.
     */
    private fun <T> ApiResult<T>.bumpCatalog(): ApiResult<T> =
        also { if (it is ApiResult.Ok) _catalogVersion.update { v -> v + 1 } }

    private fun service(): PosApi {
        // Trimming and then adding one slash gives exactly one trailing slash, whether the stored
        // base had none or several, which Retrofit's baseUrl requires.
        val base = session.state.value.baseUrl
            .trimEnd('/') + "/"
        api?.takeIf { apiBase == base }?.let { return it }
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // The token is read per request rather than captured at build time, so logging in
                // or out changes the header without rebuilding the client.
                val token = session.state.value.token
                // Never attach the session token to the login call itself.
                val skipAuth = request.url.encodedPath.endsWith("/api/login")
                val authed = if (token.isNullOrBlank() || skipAuth) request
                else request.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
                chain.proceed(authed)
            }
            .build()
        // An invalid base makes baseUrl throw IllegalArgumentException, which call catches and
        // turns into an address error. If it throws, the old cache fields are left as they were.
        val built = Retrofit.Builder()
            .baseUrl(base)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(PosApi::class.java)
        api = built
        apiBase = base
        return built
    }

    /**
     * Returns one of four results: Ok with the body, Err with a message and status code, or Err
     * without a code for a bad address or a network failure. No exception from these cases reaches
     * the caller.
     */
    private suspend fun <T> call(block: suspend PosApi.() -> Response<T>): ApiResult<T> {
        val service = try {
            service()
        } catch (_: IllegalArgumentException) {
            return ApiResult.Err("Enter a valid server address, such as https://shop.example.com")
        }
        return try {
            val response = service.block()
            if (response.isSuccessful) {
                val body = response.body()
                // A success with no body counts as an error but keeps the status code, so callers
                // can tell it from a network failure.
                if (body != null) ApiResult.Ok(body) else ApiResult.Err("Empty response", response.code())
            } else {
                val raw = response.errorBody()?.string()
                // runCatching turns an error body that is not valid JSON into null, which falls
                // through to the generic status message below.
                val parsed = runCatching { gson.fromJson(raw, ErrorResponse::class.java) }.getOrNull()
                // Precedence: the password-change code gets a fixed message, any other non-empty
                // server error is shown as sent, and otherwise the status is used, e.g. "Request
                // failed (500)".
                val message = when {
                    parsed?.error == "password_change_required" -> "Change the password before continuing."
                    !parsed?.error.isNullOrEmpty() -> parsed!!.error
                    else -> "Request failed (${response.code()})"
                }
                // Per-field validation messages are appended one per line under the main message,
                // and only when at least one is present.
                val fields = parsed?.fields?.values?.joinToString("\n").orEmpty()
                val full = if (fields.isBlank()) message else "$message\n$fields"
                // A 401 ends the session, except on the login and
                // password-change calls themselves.
                val path = response.raw().request.url.encodedPath
                val isSessionAuthCall =
                    path.endsWith("/api/login") || path.endsWith("/api/account/password")
                // Clearing the cart before the auth means no sale lines outlive the session that
                // built them.
                if (response.code() == 401 && !isSessionAuthCall) {
                    cart.clear()
                    session.clearAuth()
                }
                // Remember that the server requires a password change.
                if (response.code() == 403 && parsed?.error == "password_change_required") {
                    session.requirePasswordChange()
                }
                // Keep any stock conflicts so callers can reconcile the cart.
                ApiResult.Err(full, response.code(), parsed?.conflicts ?: emptyList())
            }
        } catch (_: IOException) {
            ApiResult.Err("Server unreachable. Check the address and the network.")
        } catch (_: JsonParseException) {
            // Gson's converter throws this for a reply that is not the JSON the call expects.
            ApiResult.Err("The server's reply could not be read. Check the address.")
        }
    }

    // ---------------- auth ----------------

    suspend fun login(baseUrl: String, shopName: String, username: String, password: String): ApiResult<LoginResponse> {
        // A null from normalizeBaseUrl stops the login before anything is saved or sent.
        val base = normalizeBaseUrl(baseUrl)
            ?: return ApiResult.Err("Enter a valid server address, such as https://shop.example.com")
        // Saving the base first is needed because service() reads the address from the session,
        // not from this argument.
        session.saveBaseUrl(base)
        // Clearing the cache forces a fresh client even when the address is unchanged.
        api = null // force rebuild against the new address
        val result = call { loginCall(shopName, username, password) }
        if (result is ApiResult.Ok) {
            session.saveLogin(
                result.value.token,
                result.value.role,
                result.value.displayName,
                result.value.mustChangePassword,
                result.value.shop,
            )
        }
        return result
    }

    /**
     * The server call's result is ignored. If it returns 401, call has already cleared the cart
     * and auth, and the two lines below simply repeat that.
     */
    suspend fun logout() {
        // Best effort: sign out locally even if the network call fails.
        call { logout() }
        cart.clear()
        session.clearAuth()
    }

    suspend fun changePassword(current: String, next: String): ApiResult<OkResponse> {
        val result = call { changePassword(this, current, next) }
        if (result is ApiResult.Ok) session.markPasswordChanged()
        return result
    }

    suspend fun refreshSettings(): ApiResult<SettingsDto> {
        val result = call { settings() }
        if (result is ApiResult.Ok) {
            // Saves the full shop when the reply includes one, and otherwise only the currency
            // label and timezone.
            result.value.shop?.let { session.saveShop(it) }
                ?: session.saveShop(result.value.currencyLabel, result.value.timezone)
        }
        return result
    }

    suspend fun updateSettings(currency: String, timezone: String): ApiResult<SettingsDto> {
        val result = call { updateSettingsRequest(this, currency, timezone) }
        if (result is ApiResult.Ok) {
            result.value.shop?.let { session.saveShop(it) }
                ?: session.saveShop(result.value.currencyLabel, result.value.timezone)
        }
        return result
    }

    /**
     * Shop writes do not bump catalogVersion; the returned shop replaces the session copy instead.
     */
    suspend fun updateShop(body: ShopUpdateBody): ApiResult<ShopDto> {
        val result = call { updateShop(body) }
        if (result is ApiResult.Ok) session.saveShop(result.value)
        return result
    }

    suspend fun uploadLogo(context: Context, uri: Uri): ApiResult<ShopDto> {
        // A null means the image could not be opened, decoded or compressed; the upload is then
        // skipped with no network call.
        val compressed = compressImage(context, uri)
            ?: return ApiResult.Err("Could not read that image. Try another photo or file.")
        val body = compressed.toRequestBody("image/jpeg".toMediaType())
        // Sent as the multipart field "logo" with a fixed file name, always as JPEG, whatever the
        // source format.
        val part = MultipartBody.Part.createFormData("logo", "logo.jpg", body)
        val result = call { uploadLogo(part) }
        if (result is ApiResult.Ok) session.saveShop(result.value)
        return result
    }

    suspend fun deleteLogo(): ApiResult<ShopDto> {
        val result = call { deleteLogo() }
        if (result is ApiResult.Ok) session.saveShop(result.value)
        return result
    }

    suspend fun plans(): ApiResult<List<PlanDto>> {
        val result = call { plans() }
        // On error the same Err object is passed on, retyped to the list type.
        return if (result is ApiResult.Ok) ApiResult.Ok(result.value.plans) else result as ApiResult<List<PlanDto>>
    }

    suspend fun selectPlan(planCode: String): ApiResult<ShopDto> {
        val result = call { selectPlanRequest(this, planCode) }
        if (result is ApiResult.Ok) session.saveShop(result.value)
        return result
    }

    suspend fun categories(): ApiResult<List<CatalogItem>> {
        val result = call { categories() }
        return if (result is ApiResult.Ok) ApiResult.Ok(result.value.categories) else result as ApiResult<List<CatalogItem>>
    }
    suspend fun createCategory(name: String) = call { createCategory(this, name) }.bumpCatalog()
    suspend fun deleteCategory(id: Long) = call { deleteCategory(id) }.bumpCatalog()

    suspend fun brands(): ApiResult<List<CatalogItem>> {
        val result = call { brands() }
        return if (result is ApiResult.Ok) ApiResult.Ok(result.value.brands) else result as ApiResult<List<CatalogItem>>
    }
    suspend fun createBrand(name: String) = call { createBrand(this, name) }.bumpCatalog()
    suspend fun deleteBrand(id: Long) = call { deleteBrand(id) }.bumpCatalog()

    /** Refresh the shop details and store them in the session. */
    suspend fun refreshShop(): ApiResult<ShopDto> {
        val result = call { shop() }
        if (result is ApiResult.Ok) {
            session.saveShop(result.value)
            // Marked as applied only after the shop has been saved, so a failed refresh leaves the
            // sync state untouched.
            sync.markApplied()
        }
        return result
    }

    /**
     * Returns null on any exception, including a missing stream or an undecodable image.
     */
    private fun compressImage(context: Context, uri: Uri): ByteArray? {
        val maxDim = 1024

        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val scaled = input.use { stream ->
                val decoded = BitmapFactory.decodeStream(stream)
                    ?: return null
                val longest = maxOf(decoded.width, decoded.height).toFloat()
                if (longest > maxDim) {
                    // Scales the longest side down to maxDim and keeps the aspect ratio: a
                    // 4000x3000 image gives a scale of 3.90625 and becomes 1024x768. coerceAtLeast
                    // keeps a very thin image from reaching zero width or height.
                    val scale = longest / maxDim
                    val dstW = (decoded.width / scale).toInt().coerceAtLeast(1)
                    val dstH = (decoded.height / scale).toInt().coerceAtLeast(1)
                    val result = Bitmap.createScaledBitmap(decoded, dstW, dstH, true)
                    // createScaledBitmap may hand back the same bitmap, so the source is recycled
                    // only when it got a new one.
                    if (result !== decoded) decoded.recycle()
                    result
                } else decoded
            }

            val baos = ByteArrayOutputStream()
            // Lower the JPEG quality in steps (down to 50) until it fits in about 2 MB.
            var quality = 90
            // Tries qualities 90, 80, 70, 60 and 50. After the try at 50 the quality drops to 40
            // and the loop stops, so the result may still be over 2 MB.
            do {
                baos.reset()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                quality -= 10
            } while (baos.size() > 2_000_000 && quality >= 50)
            scaled.recycle()
            baos.toByteArray()
        } catch (_: Exception) { null }
    }

    // ---------------- products ----------------

    suspend fun products(query: String?): ApiResult<List<Product>> {
        // A null query is sent as an empty string.
        val result = call { productsCall(query.orEmpty()) }
        return if (result is ApiResult.Ok) ApiResult.Ok(result.value.products) else result as ApiResult<List<Product>>
    }

    /** Single-product lookup by barcode. */
    suspend fun productByBarcode(barcode: String): ApiResult<Product> =
        call { productByBarcodeCall(barcode) }

    /**
     * A null id creates the product and any other id updates it. Both paths bump the catalogue
     * version on success.
     */
    suspend fun saveProduct(id: Long?, body: ProductBody): ApiResult<Product> =
        call { if (id == null) createProduct(body) else updateProduct(id, body) }.bumpCatalog()

    suspend fun deleteProduct(id: Long): ApiResult<OkResponse> =
        call { deleteProduct(id) }.bumpCatalog()

    // ---------------- sellers -------------

    suspend fun sellers(): ApiResult<List<Seller>> {
        val result = call { sellers() }
        return if (result is ApiResult.Ok) ApiResult.Ok(result.value.sellers) else result as ApiResult<List<Seller>>
    }

    /**
     * Same create-or-update rule as products, but sellers do not bump catalogVersion.
     */
    suspend fun saveSeller(id: Long?, body: SellerBody): ApiResult<Seller> =
        call { if (id == null) createSeller(body) else updateSeller(id, body) }

    // ---------------- checkout ----------------

    suspend fun checkout(): ApiResult<OrderDetail> {
        // Weighed lines go out as quantity 1 with their weight in grams;
        // count lines keep their integer quantity.
        val lines = cart.lines.value.map { line ->
            if (line.isWeight) CheckoutLine(line.barcode, 1, line.weightGrams)
            else CheckoutLine(line.barcode, line.quantity)
        }
        // An empty cart is rejected locally without a network call.
        if (lines.isEmpty()) return ApiResult.Err("The sale is empty")
        val result = call { checkout(CheckoutRequest(lines)) }
        // On success the cart is emptied. On failure the cart is left alone unless the server
        // listed stock conflicts, in which case they are applied to the cart.
        when (result) {
            is ApiResult.Ok -> cart.clear()
            // Reconcile the cart with any stock conflicts the server reported.
            is ApiResult.Err -> if (result.conflicts.isNotEmpty()) cart.applyStock(result.conflicts)
        }
        return result
    }

    // ---------------- reports ----------------

    suspend fun orders(from: String, to: String, sellerId: Long?): ApiResult<List<OrderSummary>> {
        val result = call { orders(from, to, sellerId) }
        return if (result is ApiResult.Ok) ApiResult.Ok(result.value.orders) else result as ApiResult<List<OrderSummary>>
    }

    suspend fun order(id: Long): ApiResult<OrderDetail> = call { order(id) }

    suspend fun report(from: String, to: String, sellerId: Long?): ApiResult<ReportDto> =
        call { report(from, to, sellerId) }

    suspend fun lowStock(threshold: Int): ApiResult<LowStockDto> =
        call { lowStock(threshold) }
}
