/*
 * Provides the shared Robolectric harness for the UI tests: a Compose rule that launches
 * MainActivity, a PosStubServer for each test instance, and helpers that find nodes by their
 * visible text and act on them. Before each test it grants camera and Bluetooth-connect
 * permissions and registers ML Kit's init provider when no ML Kit context exists yet; after each
 * test it stops the server. The login helpers fill the form with the server's base URL and fixed
 * credentials, then wait for the role's landing text. Other helpers reach past the UI: direct HTTP
 * calls as another user, a scanned barcode placed into navigation saved state, and shadowed
 * Bluetooth printing.
 */
package com.pos.shop

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavControllerViewModel
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.pos.shop.data.LoginResponse
import com.pos.shop.data.SPP_UUID
import com.pos.shop.stub.PosStubServer
import kotlin.reflect.KClass
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, done before each test: the backend stand-in, the permissions and ML Kit's
 * provider; the rule launches MainActivity. Helpers drive the screens as a user would.
 */
abstract class PosTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    val server = PosStubServer().start()
    /**
     * Resolved on each access through the launched activity, so it is only usable once the rule
     * has started MainActivity.
     */
    val graph: AppGraph get() = rule.activity.posGraph()

    @Before
    fun host() {
        shadowOf(ApplicationProvider.getApplicationContext<PosApplication>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
        // ML Kit's context is process-wide, so it outlives one test.
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.pos.shop.mlkitinitprovider")
        }
    }

    @After
    fun stopServer() = server.stop()

    /** Waits until [text] shows, for screens that wait on the server. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) = try {
        // Polls the semantics tree until at least one node contains the text as a substring, for
        // up to timeoutMs (10 s by default).
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // On timeout it prints the full tree under every root node, so the failing test's log
        // shows what was on screen; the original error is then rethrown.
        println("DEBUG waiting for $text:\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).scrolled().performTextReplacement(value)

    /**
     * onNodeWithText fails when several nodes match, which is why repeated labels go through
     * clickLast instead.
     */
    fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).scrolled().performClick()

    /** For a text that a dialog or a title repeats: the last one drawn. */
    fun clickLast(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    /**
     * Scrolling is best effort: runCatching swallows the failure performScrollTo raises when the
     * node has no scrollable parent.
     */
    fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    fun login(username: String, password: String) {
        waitFor("Server address")
        type("Server address", server.baseUrl)
        type("Shop name", PosStubServer.SHOP)
        type("Username", username)
        type("Password", password)
        click("Log in")
    }

    fun loginAdmin() {
        login(PosStubServer.ADMIN, PosStubServer.ADMIN_PASSWORD)
        waitFor("Categories & brands")
    }

    fun loginSeller() {
        login(PosStubServer.SELLER, PosStubServer.SELLER_PASSWORD)
        waitFor("Scan a barcode to start a sale.")
    }

    /** A call to the stand-in from another device, logged in as [username]. */
    fun api(username: String, password: String, method: String, path: String, json: String? = null): String {
        val http = OkHttpClient()
        // Runs a synchronous request, adds a Bearer header only when a token is given, and returns
        // the body text; use closes the response.
        fun send(method: String, path: String, json: String?, token: String?) = http.newCall(
            Request.Builder().url(server.baseUrl + path)
                .method(method, json?.toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build(),
        ).execute().use { it.body!!.string() }
        val login = """{"shopName":"${PosStubServer.SHOP}","username":"$username","password":"$password"}"""
        // Logs in first to get a token for this user, then sends the real request with it; the
        // app's own session and token are not involved.
        val token = Gson().fromJson(send("POST", "/api/login", login, null), LoginResponse::class.java).token
        return send(method, path, json, token)
    }

    fun sell(username: String, password: String, vararg lines: Pair<String, Int>) = api(
        username, password, "POST", "/api/orders",
        lines.joinToString(",", """{"lines":[""", "]}") { (code, qty) -> """{"barcode":"$code","quantity":$qty}""" },
    )

    /**
     * Leaves [code] as ScannerScreen does: in the saved state of the back stack entry of the
     * screen whose view model is a [screen].
     */
    fun scanInto(screen: KClass<out ViewModel>, code: String) = rule.runOnUiThread {
        // NavControllerViewModel keeps one ViewModelStore per back stack entry in its private
        // viewModelStores map, read here by reflection. Each single() throws if no store or more
        // than one store holds an instance of screen.
        val nav = rule.activity.viewModelStore.models().filterIsInstance<NavControllerViewModel>().single()
        val stores = NavControllerViewModel::class.java.getDeclaredField("viewModelStores")
            .apply { isAccessible = true }.get(nav) as Map<*, *>
        val store = stores.values.map { it as ViewModelStore }.single { s -> s.models().any(screen::isInstance) }
        // The entry's SavedStateViewModel carries its SavedStateHandle; writing "scannedBarcode"
        // there is how the screen receives the code.
        val saved = store.models().single { it.javaClass.simpleName == "SavedStateViewModel" }
        val handle = saved.javaClass.getMethod("getHandle").apply { isAccessible = true }.invoke(saved)
        (handle as SavedStateHandle)["scannedBarcode"] = code
    }

    /**
     * ViewModelStore exposes only its keys and a get operator, so the models are collected through
     * them.
     */
    private fun ViewModelStore.models() = keys().mapNotNull { this[it] }

    /** A bonded, switched-on Bluetooth printer. */
    fun pairPrinter(): BluetoothDevice {
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // The adapter is switched on and the named device is bonded, so the app lists it as a
        // paired printer.
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("POS-58")
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    /** What the app has written to the printer's socket so far. */
    fun printed(device: BluetoothDevice): String {
        // The shadow socket for the SPP UUID exposes a sink of the bytes the app wrote. ISO-8859-1
        // maps each byte to one char, so the ESC/POS command bytes survive the conversion.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID)).outputStreamSink
        return String(sink.readNBytes(sink.available()), Charsets.ISO_8859_1)
    }
}
