package com.zenmelix.app.ui.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * The service [CwWidgetProvider] binds the widget's grid to; each bound widget gets its own
 * [CwWidgetFactory] over the continue-watching rows.
 */
class CwWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = CwWidgetFactory(applicationContext)
}
