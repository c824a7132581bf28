/*
 * Opens the assistant popup the way the moment allows: the overlay card when the screen is
 * unlocked and overlays are allowed, else the popup activity where the app may start one, else a
 * full-screen-intent notification on the qvx_popup channel that opens it.
 */
package com.evlelor.home

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.TileService
import androidx.core.app.NotificationCompat

object AssistantLauncher {
    private const val POPUP_NOTIF_ID = 1002

    fun popupIntent(ctx: Context): Intent =
        Intent(ctx, AssistantPopupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun isLocked(ctx: Context): Boolean =
        (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    fun open(ctx: Context) {
        val locked = isLocked(ctx)
        if (!locked && OverlayPopup.show(ctx)) return
        val i = popupIntent(ctx).putExtra("locked", locked)
        // The app may start an activity while it is in front or holds the overlay permission.
        if (MainActivity.visible || Settings.canDrawOverlays(ctx)) {
            try { ctx.startActivity(i); return } catch (_: Exception) {}
        }
        val pi = PendingIntent.getActivity(ctx, 5, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, "qvx_popup")
            .setSmallIcon(R.drawable.ic_stat_evlelor)
            .setContentTitle("Assistant")
            .setContentText("Tap to talk")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .build()
        try { nm(ctx).notify(POPUP_NOTIF_ID, n) } catch (_: Exception) {}
    }

    fun cancelPopupNotification(ctx: Context) = nm(ctx).cancel(POPUP_NOTIF_ID)

    fun openFromTile(tile: TileService) {
        val i = popupIntent(tile)
        if (Build.VERSION.SDK_INT >= 34) {
            tile.startActivityAndCollapse(PendingIntent.getActivity(tile, 6, i, PendingIntent.FLAG_IMMUTABLE))
        } else {
            @Suppress("DEPRECATION")
            tile.startActivityAndCollapse(i)
        }
    }

    private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
