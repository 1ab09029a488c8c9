/*
 * Chains two ad SDK start-ups: when Google Mobile Ads reports that initialization is complete,
 * this listener starts the MoPub SDK. It passes the stored activity, a configuration built from an
 * ad unit id, and null as the completion listener.
 */
package app.audio;

import com.dranolio.audiojoiner.MainActivity;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

public final class AdsInitializer implements OnInitializationCompleteListener {
    public final MainActivity activity;

    public AdsInitializer(MainActivity a) { activity = a; }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        MainActivity a = activity;
        MoPub.initializeSdk(a, new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build(), null);
    }
}
