package com.dranolio.audiojoiner;

public class AudioCreatorCallback implements JNI.JniCallback {

    public final AudioCreatorService service;

    public AudioCreatorCallback(AudioCreatorService audioCreatorService) {
        this.service = audioCreatorService;
    }

    public void postUpdateJniWorkProgress(int percent) {
        AudioCreatorService.sendProgressBroadcast(service, percent);
        // The engine reports tenths of a percent, so 470 gives 47, which is shown as "47%".
        int currentProgressBy10percent = percent / AudioCreatorService.PERCENT_COMPLETED;
        // the notification is only refreshed when the shown value changes
        if (currentProgressBy10percent != service.lastProgressPercent) {
            service.lastProgressPercent = currentProgressBy10percent;
            if (service.notificationBuilder == null) {
                service.createNotification();
            }
            service.notificationBuilder.setContentTitle(service.trackTitle);
            service.notificationBuilder.setContentText(service.getResources().getString(R.string.rendering) + currentProgressBy10percent + "%");
            service.notificationBuilder.setProgress(AudioCreatorService.PERCENT_COMPLETED * 10, currentProgressBy10percent, false);
            service.notificationManager.notify(AudioCreatorService.NOTIFICATION_ID, service.notificationBuilder.build());
        }
        // Blocks the calling render thread in 50 ms steps while rendering is paused.
        while (AudioCreatorService.progressPaused) {
            try {
                // An interrupt is logged and cleared, so the wait keeps going.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
