/*
 * Checks that a fresh start with no saved session lands on the login screen, then prints the
 * server URL and test credentials and saves a PNG of the screen. Native graphics mode makes
 * view.draw render real pixels, so the screenshot has content.
 */
package com.pos.shop

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.pos.shop.stub.PosStubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity against the stand-in; with no session it shows the login screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : PosTest() {
    @Test
    fun startShowsLogin() {
        waitFor("Server address")
        rule.onNodeWithText("Log in").assertIsDisplayed()
        println("Shop POS backend stand-in: ${server.baseUrl}")
        println("Shop name: ${PosStubServer.SHOP}; admin ${PosStubServer.ADMIN}/${PosStubServer.ADMIN_PASSWORD}; seller ${PosStubServer.SELLER}/${PosStubServer.SELLER_PASSWORD}")
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's laid-out size, and the drawing runs on the UI
        // thread.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // mkdirs creates target/screenshots under the working directory when it is missing; PNG is
        // lossless, so the quality value of 100 has no effect.
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
