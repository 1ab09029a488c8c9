/*
 * Hooked to a shown interstitial, so the activity requests the following ad when the current one
 * appears rather than after it is dismissed.
 */
package app.audio;

import com.dranolio.audiojoiner.MainActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Only onAdShowedFullScreenContent() does anything: it loads the next interstitial; the other callbacks are empty.
 */
public class InterstitialCallback extends FullScreenContentCallback {
    /**
     * The activity whose loadInterstitialAd is called; this callback keeps a reference to it.
     */
    public final MainActivity activity;

    public InterstitialCallback(MainActivity a) {
        super();
        activity = a;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        MainActivity a = activity;
        a.loadInterstitialAd();
    }

    @Override public void onAdDismissedFullScreenContent() {}
    @Override public void onAdFailedToShowFullScreenContent(AdError error) {}
    @Override public void onAdImpression() {}
}
