package com.prinemex.youssou;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * internal storage. Started with startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.prinemex.youssou.AudioCacheSaver";
    private static final String FILENAME_FIELD = "com.prinemex.youssou.extra.FILENAME";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Differs from AudioCacheUpdater's 2, so the two services' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification that the saver and the updater show while they work, on the "audio_cache"
     * channel, which is created if it is missing.
     */
    static Notification createForegroundNotification(Context context, int textId) {
        // Notification channels exist only from Android O. On earlier versions the channel id
        // passed to the builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checked first so the channel is created only once.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(textId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * From Android O, a service started with startForegroundService must call startForeground
     * soon. The worker thread might reach an intent only after earlier ones finish.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, on the main thread, so that startForeground follows each
        // startForegroundService at once even while earlier work is queued.
        startForeground(NOTIFICATION_ID, createForegroundNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FILENAME_FIELD);
        // Null when no map is registered under this name. Then nothing is written and CANCELLED is
        // sent, leaving the file as it was.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = PREFIX + ".broadcast.SAVED";
        if (cacheMap == null) {
            action = PREFIX + ".broadcast.CANCELLED";
        }
        else {
            try {
                // writeFile copies the entries first, so changes made during the write are not in
                // this file.
                cacheMap.writeFile(this, filename);
            }
            catch (IOException e) {
                action = PREFIX + ".broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_FIELD, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty; the notification goes with it.
        stopForeground(true);
        super.onDestroy();
    }
}
