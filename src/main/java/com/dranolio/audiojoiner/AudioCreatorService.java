/*
 * Runs one audio render per intent on the IntentService worker thread. onHandleIntent posts a
 * foreground progress notification, reads the output path, title and artist, and holds a partial
 * wake lock. It then sets up the JNI engine in render mode and calls renderAudio, while
 * AudioCreatorCallback updates the shared notification fields. The result code selects cancel
 * cleanup, an error broadcast or an export of the rendered file, and UI updates go out as local
 * "ifc" broadcasts with an int extra "ap".
 */
package com.dranolio.audiojoiner;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.app.NotificationCompat;

import app.audio.AudioListObserver;
import app.audio.AudioUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioCreatorService extends IntentService {
    /**
     * Native progress units per percent; the progress bar maximum is PROGRESS_PER_PERCENT * 10,
     * which is 100.
     */
    public static final int PROGRESS_PER_PERCENT = 10;
    /**
     * Id of the ongoing notification. The completion notice uses NOTIFICATION_ID + 1, so the
     * stopForeground(true) call at the end of a render does not remove it.
     */
    static final int NOTIFICATION_ID = 198234;
    /**
     * Volatile because AudioCreatorCallback polls it in a loop on the render thread and must see a
     * change made on another thread.
     */
    public static volatile boolean progressPaused = false;
    /**
     * A completion notification is posted only when this is false.
     */
    public static boolean isAppVisible = true;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Set to -1 before each render so that the first report, even 0%, updates the notification.
     */
    public int lastProgressPercent = 0;
    public boolean cancelled = false;
    public PowerManager.WakeLock wakeLock;

    public String outputPath = "", trackTitle = "", trackArtist = "";
    public Uri outputUri = null;

    public AudioCreatorService() {
        super("AudioConverter");
        notificationBuilder = null;
        notificationManager = null;
        wakeLock = null;
    }

    public static void sendProgressBroadcast(AudioCreatorService service, int percent) {
        Intent intent = new Intent("ifc");
        Bundle bundle = new Bundle();
        bundle.putInt("ap", percent);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * Marks the finished state as "fn" = 2, both in the default shared preferences and in the tap
     * intent. setProgress(0, 0, false) removes the progress bar, and auto-cancel dismisses the
     * notice when tapped.
     */
    public final void showCompletedNotification() {

        if (notificationBuilder == null) {
            createNotification();
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("fn", 2);
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fn", 2);
        intent.putExtras(bundle);
        // This uses the same component and request code 0 as createNotification, so
        // FLAG_UPDATE_CURRENT also rewrites the extras of that existing PendingIntent to fn = 2.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(getResources().getString(R.string.completed));
        notificationBuilder.setContentText(getResources().getString(R.string.successfully_completed));
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(NOTIFICATION_ID + 1, notificationBuilder.build());
    }

    public final void releaseWakeLock() {
        // The lock is released only while held. The field is cleared only after a successful
        // release, and a failure is just printed.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates the builder and sets notificationManager, so callers must run it before notifying.
     * On Android O and later it first registers the low-importance channel "my_channel_01" with no
     * sound, so progress updates are silent. The tap intent carries "fn" = 1.
     */
    public final void createNotification() {

        // This Activity will be started when the user clicks the notification.
        Intent intent = new Intent(this, MainActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("fn", 1);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int notificationIcon = R.drawable.ic_audio_joiner_stat;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            notificationIcon = R.mipmap.ic_stat_icon_48px;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.rendering_channel_name);
            String description = getString(R.string.rendering_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, importance);
            mChannel.setDescription(description);
            mChannel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        notificationBuilder = new NotificationCompat.Builder(this, "my_channel_01");
        notificationBuilder.setSmallIcon(notificationIcon);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle("");
        notificationBuilder.setContentText(getResources().getString(R.string.rendering) + "0%");
        notificationBuilder.setProgress(PROGRESS_PER_PERCENT * 10, 0, false);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public void onHandleIntent(Intent intent) {

        createNotification();
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        // Expects at least three entries, in this order: output path, track title, track artist.
        ArrayList<String> params = intent.getStringArrayListExtra("audioParams");
        outputPath = params.get(0);
        trackTitle = params.get(1);
        trackArtist = params.get(2);
        cancelled = false;

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioJoiner:MyWakeLock");
            // The two-hour timeout lets the lock lapse even if releaseWakeLock is never reached.
            wakeLock.acquire(2 * 60 * 60 * 1000L /* 2 hours */);
        }

        lastProgressPercent = -1;
        JNI jni = new JNI(getApplicationContext());
        AudioCreatorCallback callback = new AudioCreatorCallback(this);
        String renderPath = outputPath;
        // render on this thread; the callback receives the progress updates
        jni.mode = JNI.MODE_RENDER;
        // Seeks the native engine to sample 0, using the reel limit and indices held in
        // MainActivity.
        JNI.seekAudioSample(0, MainActivity.reelLimit, MainActivity.reelIndices);
        jni.callback = callback;
        // Passes false, the opposite of the stop request that onTaskRemoved makes, before the
        // render begins.
        JNI.stopItJni(false, 0);
        Object[] args = {renderPath};
        int mode = jni.mode;
        int result;
        // mode was set to MODE_RENDER above, so the renderAudio branch is the one taken. It blocks
        // this thread until the render returns, and progress arrives through callback in the
        // meantime.
        if (mode == JNI.MODE_LOAD) {
            result = jni.getRawSamplesJni((ByteBuffer) args[0], (Integer) args[1], (Integer) args[2]);
        } else if (mode == JNI.MODE_DRAW) {
            result = jni.getFrameGainsJni((ByteBuffer) args[0], (Integer) args[1], (Integer) args[2]);
        } else if (mode == JNI.MODE_RENDER) {
            result = jni.renderAudio((String) args[0]);
        } else {
            result = 0;
        }
        if (jni.callback != null) {
            AudioCreatorCallback finished = (AudioCreatorCallback) jni.callback;
            // -1024 means cancelled, and -100 is reported to the UI as -2000. Any other result
            // starts the export of the rendered file with the track title and artist.
            if (result == -1024) {
                finished.service.cancelled = true;
            } else if (result == -100) {
                sendProgressBroadcast(finished.service, -2000);
            } else {
                AudioUtils.startExportThread(finished.service.getApplicationContext(), new File(renderPath),
                        AudioUtils.getMusicDirPath(), "Audio Joiner", finished.service.trackTitle,
                        finished.service.trackArtist, new AudioListObserver(finished));
            }
        }
        cancelled = result == -1024;
        AudioUtils.saveBooleanPref(getApplicationContext(), "rendering", false);
        releaseWakeLock();
        // On cancel, the partial output is deleted, both notifications are removed and -3000 is
        // broadcast to the UI.
        if (cancelled) {

            File file = new File(outputPath);
            if (file.exists())
                file.delete();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != nm) {
                nm.cancel(NOTIFICATION_ID + 1);
                nm.cancel(NOTIFICATION_ID);
            }
            Intent intent1 = new Intent("ifc");
            Bundle bundle = new Bundle();
            bundle.putInt("ap", -3000);
            intent1.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);

        }
        // The completion notice is only posted when the app is not on screen and the render
        // did not fail.
        if (!isAppVisible && !cancelled && result != -100) {
            showCompletedNotification();
        }

        stopForeground(true);
        stopSelf();
    }

    /*
     * This happens if the user closes the app, even during activity. EG by
     * swiping it right in the 'last apps' screen
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Stops the native engine, then does the same file and notification cleanup as the cancel
        // path, but sends no -3000 broadcast.
        JNI.stopItJni(true, 0);

        AudioUtils.saveBooleanPref(getApplicationContext(), "rendering", false);
        stopForeground(true);
        File file = new File(outputPath);
        if (file.exists())
            file.delete();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            nm.cancel(NOTIFICATION_ID + 1);
            nm.cancel(NOTIFICATION_ID);
        }
        releaseWakeLock();
    }

}
