package com.pos.shop

import android.app.Application
import android.content.Context

/** Holds the manual DI container for the whole process. */
class PosApplication : Application() {
    /**
     * Set in onCreate, which runs before any activity is created, so posGraph() never reads it
     * uninitialized from an activity.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
    }
}

/**
 * Going through applicationContext lets any Activity or Service context reach the one process-wide
 * graph.
 */
fun Context.posGraph(): AppGraph = (applicationContext as PosApplication).graph
