package com.bralaza.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration

/**
 * Start-up work that no screen starts: the saved dark mode, the cart, the notification channels and
 * the expiry worker. WorkManager is configured here on demand.
 */
class BralaZaApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // The night mode is set before any screen is created, so the first one already uses it. No
        // saved value means light mode.
        AppCompatDelegate.setDefaultNightMode(
            if (getSharedPreferences("BralaZaPrefs", MODE_PRIVATE).getBoolean("DARK_MODE", false))
                AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
        CartManager.init(this)
        NotificationHelper.createChannel(this)
        NotificationHelper.createChatChannel(this)
        PeriodicExpiryWorker.schedule(this)
    }

    /**
     * Defaults only. Because the app provides this configuration, WorkManager reads it when first
     * used.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
