package com.zenmelix.app.ui.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import com.zenmelix.app.R

/**
 * Refresh hook for the widget. Because the list is rendered by a
 * RemoteViewsService, we notify the factory that its data set changed —
 * that re-reads continue-watching and re-renders the grid. Safe on any failure.
 */
object CwWidgetUpdater {

    fun refresh(context: Context) {
        runCatching {
            val mgr = AppWidgetManager.getInstance(context)
            val name = ComponentName(context, CwWidgetProvider::class.java)
            val ids = mgr.getAppWidgetIds(name)
            if (ids.isNotEmpty()) {
                // Makes each factory rerun onDataSetChanged. Errors are swallowed and nothing is
                // reported back.
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_grid)
            }
        }
    }
}
