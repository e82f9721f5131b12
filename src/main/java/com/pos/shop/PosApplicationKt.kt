@file:JvmName("PosApplicationKt")

package com.pos.shop

import android.content.Context

/**
 * Going through applicationContext lets any Activity or Service context reach the one process-wide
 * graph.
 */
fun Context.posGraph(): AppGraph = (applicationContext as PosApplication).graph
