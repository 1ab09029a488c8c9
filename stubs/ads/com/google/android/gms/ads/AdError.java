// Stand-in for Google Mobile Ads' AdError (no load or show fails here).
package com.google.android.gms.ads;

/**
 * Has no code or message getters, unlike the SDK's AdError.
 */
public class AdError {
}
