/*
 * Foreground service that cannot be bound. Each start command posts or replaces one ongoing
 * notification whose text comes from the EXTRA_TEXT extra, so sending a new start intent is how
 * the text gets updated.
 */
package com.ixsanex.app.data.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.ixsanex.app.R

/** Keeps the process in the foreground while tasks run; [TurboDownloadManager] starts, updates and stops it. */
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from Android 8; creating the same id again does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW))
        }
        // A tap opens the app's launcher activity; Android 12 and later require an explicit
        // mutability flag.
        val open = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(intent?.getStringExtra(EXTRA_TEXT))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // The system does not restart the service after it kills the process.
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_TEXT = "text"
        private const val CHANNEL = "download"
        private const val NOTIFICATION_ID = 1
    }
}
