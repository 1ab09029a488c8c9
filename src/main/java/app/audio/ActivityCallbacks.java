package app.audio;

import com.dranolio.audiojoiner.MainActivity;

/**
 * Only d() does anything: it loads the next interstitial; the other callbacks are empty.
 */
public class ActivityCallbacks extends j3.k_2 {
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity a) {
        super();
        activity = a;
    }

    @Override
    public void d() {
        MainActivity a = activity;
        a.loadInterstitialAd();
    }

    @Override public void a() {}
    @Override public void b(j3.a_2 error) {}
    @Override public void c() {}
}
