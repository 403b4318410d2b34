package com.zenmelix.app

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * What the device does before the app's own code runs: the stand-in server answers the outside
 * hosts, and WorkManager is set up as androidx.startup's provider would set it up on a device
 * (Robolectric doesn't run that provider), with WorkManager's test driver.
 */
object TestHost {
    fun start() {
        standin.StandInServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }
}
