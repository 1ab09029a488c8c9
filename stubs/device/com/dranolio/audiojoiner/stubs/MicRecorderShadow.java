// Stand-in for the device microphone: a MediaRecorder shadow whose stop() leaves a WAV of the recorded time at the output path.
package com.dranolio.audiojoiner.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicRecorderShadow extends ShadowMediaRecorder {
    public long startedAt = -1, recordedMs;

    @Implementation
    protected void start() {
        super.start();
        recordedMs = 0;
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation(minSdk = 24)
    protected void pause() {
        if (startedAt >= 0) recordedMs += SystemClock.uptimeMillis() - startedAt;
        startedAt = -1;
    }

    @Implementation(minSdk = 24)
    protected void resume() {
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException();
        pause();
        super.stop();
        // as on a device, a take too short to hold any audio (here under 0.1 s) fails to stop
        if (recordedMs < 100) throw new RuntimeException("stop failed");
        try {
            // The WAV length is clamped to 1–30 s rather than the true take, so 0.5 s recorded
            // gives 1 s of audio.
            Device.writeWav(new File(getOutputPath()), Math.min(Math.max(recordedMs, 1000), 30000));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
