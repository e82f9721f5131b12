/*
 * Single activity hosting the Compose UI: it draws edge to edge and passes the process-wide
 * AppGraph to PosNav inside ShopPosTheme and a full-size Surface.
 */
package com.pos.shop

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.pos.shop.ui.PosNav
import com.pos.shop.ui.ShopPosTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // posGraph casts applicationContext to PosApplication, so the manifest must register that
        // application class.
        val graph = posGraph()
        setContent {
            ShopPosTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PosNav(graph)
                }
            }
        }
    }
}
