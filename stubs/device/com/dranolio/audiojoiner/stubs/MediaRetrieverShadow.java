// Stand-in for the device's media metadata: a MediaMetadataRetriever shadow that reports the duration of any readable source (as Device.mediaInfo).
package com.dranolio.audiojoiner.stubs;

import android.media.MediaMetadataRetriever;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class MediaRetrieverShadow extends ShadowMediaMetadataRetriever {
    @Override
    public void setDataSource(DataSource source) {
        ShadowMediaPlayer.MediaInfo info = Device.mediaInfo(source);
        // Only the duration key is set; other metadata keys stay unset.
        if (info != null) addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info.duration));
        super.setDataSource(source);
    }
}
