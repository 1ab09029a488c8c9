package app.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.dranolio.fragments.RecordVoiceFragment;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Countdown timer responsible for updating the {@link RecordVoiceFragment}'s
 * elapsed time label while a recording session is active.
 */
public class RecordTimer extends CountDownTimer {
    // Field(s)
    public final RecordVoiceFragment fragment;

    /**
     * Creates a timer associated with the specified fragment.
     *
     * @param fragment          The fragment hosting the record UI.
     * @param millisInFuture    Total countdown duration in milliseconds.
     * @param countDownInterval Interval between ticks in milliseconds.
     */
    public RecordTimer(RecordVoiceFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Update the overall elapsed time and refresh the visible counter.
        RecordVoiceFragment recorder = fragment;
        // 10000000 must match the millisInFuture the timer was started with. Time left from
        // earlier segments (recordedTime) is then added, e.g. 9995000 remaining plus 3000 recorded
        // gives 8000 ms.
        recorder.elapsedTime = (10000000 - millisUntilFinished) + recorder.recordedTime;
        int currentSecond = (int) ((float) recorder.elapsedTime / 1000);
        // The label is redrawn only when the whole second changes, not on every tick.
        if (currentSecond != recorder.lastShownSecond) {
            recorder.lastShownSecond = currentSecond;
            // From one hour up the format is h:mm:ss, with the hour padded to 2 or 3 digits at 10
            // and 100 hours; below one hour it is m:ss or mm:ss. For example, 3725000 ms gives
            // "1:02:05".
            recorder.timeText.setText(recorder.elapsedTime >= 3600000
                    ? String.format(Locale.US, TimeUnit.MILLISECONDS.toHours(recorder.elapsedTime) >= 100 ? "%03d:%02d:%02d" : TimeUnit.MILLISECONDS.toHours(recorder.elapsedTime) >= 10 ? "%02d:%02d:%02d" : "%01d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(recorder.elapsedTime), TimeUnit.MILLISECONDS.toMinutes(recorder.elapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(recorder.elapsedTime)), TimeUnit.MILLISECONDS.toSeconds(recorder.elapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(recorder.elapsedTime)))
                    : String.format(Locale.US, TimeUnit.MILLISECONDS.toMinutes(recorder.elapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(recorder.elapsedTime)) >= 10 ? "%02d:%02d" : "%01d:%02d", TimeUnit.MILLISECONDS.toMinutes(recorder.elapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(recorder.elapsedTime)), TimeUnit.MILLISECONDS.toSeconds(recorder.elapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(recorder.elapsedTime))));
        }
    }

    /**
     * The countdown is long enough that reaching the end needs no handling here.
     */
    @Override
    public void onFinish() {
    }
}
