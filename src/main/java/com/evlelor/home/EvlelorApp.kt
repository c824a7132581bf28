package com.evlelor.home

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class EvlelorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Recreating an existing channel keeps any importance the user changed, so running this on
        // every start is harmless.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // 1) Keep-alive foreground channel (low importance).
        val ch = NotificationChannel(
            KeepAliveService.CHANNEL,
            "Evlelor Home — background",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Hey Bro শোনা চালু থাকলে দেখানো ছোট নোটিফিকেশন"
            setShowBadge(false)
            // Both channels are silent; the popup channel surfaces through high importance alone.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ch)

        // 2) The assistant popup channel. High importance so it pops up.
        val popup = NotificationChannel(
            "qvx_popup",
            "Assistant popup",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Wake word বা টাইল থেকে অ্যাসিস্ট্যান্ট খোলা"
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(popup)

        // On process start, tiles are asked to rebind so they pick up stored state.
        Prefs.requestTileUpdates(this)

        // Start listening right away.
        try { KeepAliveService.start(this) } catch (_: Exception) {}
    }
}
