package com.evlelor.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput

/**
 * Handles the notification's actions: an inline-reply "ask" (with the typed text, if any)
 * and a refresh. Both (re)start the keep-alive service.
 */
class NotifReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ASK -> {
                val results = RemoteInput.getResultsFromIntent(intent)
                // A missing RemoteInput bundle or blank text gives an empty string, so the service
                // starts without a question, the same as a refresh.
                val q = results?.getCharSequence(KEY_TEXT)?.toString()?.trim().orEmpty()
                if (q.isNotEmpty()) KeepAliveService.start(context, q) else KeepAliveService.start(context)
            }
            ACTION_REFRESH -> KeepAliveService.start(context)
        }
    }

    companion object {
        const val ACTION_ASK = "com.evlelor.home.ASK"
        const val ACTION_REFRESH = "com.evlelor.home.REFRESH"
        const val KEY_TEXT = "qvx_ask_text"
    }
}
