// Stand-in for Google Mobile Ads' MediaContent (the placeholder ad has none).
package com.google.android.gms.ads;

public interface MediaContent {
}
