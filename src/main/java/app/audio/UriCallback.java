/*
 * Single-method callback that receives a Uri through onUriPicked.
 */
package app.audio;

import android.net.Uri;

public interface UriCallback {
    void onUriPicked(Uri uri);
}
