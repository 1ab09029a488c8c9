/*
 * Relays native render progress for AudioCreatorService. It broadcasts each raw value, refreshes
 * the foreground notification only when the whole percent changes, and stalls the reporting thread
 * while the static pause flag is set.
 */
package com.dranolio.audiojoiner;

public class AudioCreatorCallback implements JNI.JniCallback {

    public final AudioCreatorService service;

    public AudioCreatorCallback(AudioCreatorService audioCreatorService) {
        this.service = audioCreatorService;
    }

    public void postUpdateJniWorkProgress(int progress) {
        AudioCreatorService.sendProgressBroadcast(service, progress);
        // The engine reports tenths of a percent, so 470 gives 47, which is shown as "47%".
        int percent = progress / AudioCreatorService.PROGRESS_PER_PERCENT;
        // the notification is only refreshed when the shown value changes
        if (percent != service.lastProgressPercent) {
            service.lastProgressPercent = percent;
            if (service.notificationBuilder == null) {
                // createNotification also fetches notificationManager, which the notify call below
                // uses.
                service.createNotification();
            }
            service.notificationBuilder.setContentTitle(service.trackTitle);
            service.notificationBuilder.setContentText(service.getResources().getString(R.string.rendering) + percent + "%");
            // The maximum is 10 * 10 = 100, so the bar counts whole percent.
            service.notificationBuilder.setProgress(AudioCreatorService.PROGRESS_PER_PERCENT * 10, percent, false);
            service.notificationManager.notify(AudioCreatorService.NOTIFICATION_ID, service.notificationBuilder.build());
        }
        // Polls every 50 ms, so this call does not return until progressPaused is cleared.
        while (AudioCreatorService.progressPaused) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
