package com.bralaza.app

import android.app.Application
import androidx.work.Configuration

/**
 * Start-up work that no screen starts: the cart, the notification channels and the background
 * workers. WorkManager is configured here on demand.
 */
class BralaZaApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        CartManager.init(this)
        NotificationHelper.createChannel(this)
        NotificationHelper.createChatChannel(this)
        PeriodicExpiryWorker.schedule(this)
        WeeklyReconciliationWorker.schedule(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
