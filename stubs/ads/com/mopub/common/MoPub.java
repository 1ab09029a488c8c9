// Stand-in for MoPub's MoPub: initializeSdk finishes at once, no network.
package com.mopub.common;

import android.content.Context;

public class MoPub {
    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener sdkInitializationListener) {
        // Finishes at once; the SDK initializes asynchronously.
        if (sdkInitializationListener != null) sdkInitializationListener.onInitializationFinished();
    }
}
