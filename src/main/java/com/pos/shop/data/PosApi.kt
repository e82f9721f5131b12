/*
 * Declares the backend HTTP endpoints the app calls, as suspend functions that Retrofit turns into
 * requests, grouped into auth, shop, catalogue, sellers, products, orders and reports. Each call
 * returns a Retrofit Response wrapping a DTO, so non-2xx replies reach the caller as a Response to
 * inspect rather than as an exception. Network failures still throw. Relative paths such as
 * "api/login" resolve against the base URL of whatever Retrofit instance builds this interface.
 */
package com.pos.shop.data

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit client for the POS backend. */
interface PosApi {

    // Auth
    @POST("api/login") suspend fun login(@Body body: LoginRequest): Response<LoginResponse>
    @POST("api/logout") suspend fun logout(): Response<OkResponse>
    @POST("api/account/password") suspend fun changePassword(@Body body: PasswordRequest): Response<OkResponse>
    @GET("api/plans") suspend fun plans(): Response<PlansResponse>

    // Shop screen
    @GET("api/shop") suspend fun shop(): Response<ShopDto>
    /**
     * The update, logo and plan calls all reply with the same ShopDto type as shop(), so a caller
     * can refresh its shop state straight from the reply.
     */
    @PUT("api/shop") suspend fun updateShop(@Body body: ShopUpdateBody): Response<ShopDto>
    @DELETE("api/shop/logo") suspend fun deleteLogo(): Response<ShopDto>
    @GET("api/settings") suspend fun settings(): Response<SettingsDto>
    /**
     * Body and reply share SettingsDto, so an object read from settings() can be edited and sent
     * back as is.
     */
    @PUT("api/settings") suspend fun updateSettings(@Body body: SettingsDto): Response<SettingsDto>
    @PUT("api/shop/plan") suspend fun selectPlan(@Body body: PlanSelectBody): Response<ShopDto>
    @Multipart @POST("api/shop/logo")
    suspend fun uploadLogo(@Part logo: MultipartBody.Part): Response<ShopDto>

    // Catalogue
    @GET("api/categories") suspend fun categories(): Response<CategoriesResponse>
    @GET("api/brands") suspend fun brands(): Response<BrandsResponse>
    @POST("api/categories") suspend fun createCategory(@Body body: CatalogNameBody): Response<CatalogItem>
    /**
     * The Long id is written into the path as its decimal text, so id 7 becomes api/categories/7.
     */
    @DELETE("api/categories/{id}") suspend fun deleteCategory(@Path("id") id: Long): Response<OkResponse>
    @POST("api/brands") suspend fun createBrand(@Body body: CatalogNameBody): Response<CatalogItem>
    @DELETE("api/brands/{id}") suspend fun deleteBrand(@Path("id") id: Long): Response<OkResponse>

    // Sellers
    @GET("api/sellers") suspend fun sellers(): Response<SellerListResponse>
    @POST("api/sellers") suspend fun createSeller(@Body body: SellerBody): Response<Seller>
    @PUT("api/sellers/{id}") suspend fun updateSeller(@Path("id") id: Long, @Body body: SellerBody): Response<Seller>

    // Products
    @GET("api/products") suspend fun products(@Query("q") query: String?): Response<ProductListResponse>
    @POST("api/products") suspend fun createProduct(@Body body: ProductBody): Response<Product>
    @PUT("api/products/{id}") suspend fun updateProduct(@Path("id") id: Long, @Body body: ProductBody): Response<Product>
    @DELETE("api/products/{id}") suspend fun deleteProduct(@Path("id") id: Long): Response<OkResponse>
    /**
     * Retrofit URL-encodes the barcode as a query value, so characters such as spaces or '+' are
     * escaped.
     */
    @GET("api/products/by-barcode") suspend fun productByBarcode(@Query("barcode") barcode: String): Response<Product>

    // Orders + reports — sellerId is optional; when null the query parameter is omitted.
    @POST("api/orders") suspend fun checkout(@Body body: CheckoutRequest): Response<OrderDetail>
    @GET("api/orders/{id}") suspend fun order(@Path("id") id: Long): Response<OrderDetail>
    @GET("api/orders") suspend fun orders(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("sellerId") sellerId: Long?,
    ): Response<OrderListResponse>

    @GET("api/reports") suspend fun report(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("sellerId") sellerId: Long?,
    ): Response<ReportDto>

    /**
     * The threshold is a non-null Int, so this parameter is always sent.
     */
    @GET("api/reports/low-stock") suspend fun lowStock(@Query("threshold") threshold: Int): Response<LowStockDto>
}
