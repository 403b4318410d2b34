package com.zenmelix.app.ui.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import com.zenmelix.app.MainActivity
import com.zenmelix.app.R

/**
 * “Your next episode” — a scrollable poster grid of your continue-watching
 * titles. Each tile opens straight to that show (deep link), and the grid
 * is backed by [CwWidgetService]. Tapping the title header opens the app.
 */
class CwWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, buildViews(context, id))
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    private fun buildViews(context: Context, widgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_cw)

        // Bind the grid to the service that streams the poster items.
        val svc = Intent(context, CwWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Encoding the extras into data makes each widget's intent distinct, so each widget
            // gets its own factory.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))   // unique per widget
        }
        views.setRemoteAdapter(R.id.widget_grid, svc)
        views.setEmptyView(R.id.widget_grid, R.id.widget_empty)

        // Template the items fill in (each tile supplies its own deep-link data).
        val template = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Must be mutable so each tile's fill-in intent can supply its deep-link data.
        views.setPendingIntentTemplate(
            R.id.widget_grid,
            PendingIntent.getActivity(
                context, widgetId, template,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        )

        // Tapping the title → open the app.
        val openApp = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        views.setOnClickPendingIntent(
            R.id.widget_title,
            PendingIntent.getActivity(
                context, widgetId + 10000, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        return views
    }
}
