// Entry for the Robolectric-only device stand-ins: external storage, the MediaStore audio provider, playable media, WAV audio (MicRecorderShadow goes in @Config shadows).
package com.dranolio.audiojoiner.stubs;

import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    public static MediaStoreProvider install() {
        // one external storage as on a device: Robolectric keeps getExternalStorageDirectory apart from the public folders
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().toPath());
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    // any path, file:// or content:// source that can be read plays for the duration of its audio; others fail setDataSource
    public static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(s.contains("://") ? Uri.parse(s) : Uri.fromFile(new File(s)))) {
            byte[] head = new byte[44];
            byte[] buf = new byte[65536];
            long size = Math.max(in.read(head), 0);
            for (int r; (r = in.read(buf)) > 0; ) size += r;
            // Only the 44-byte header is read, and everything past it counts as audio: 88200 data
            // bytes at 88200 bytes/s give 1000 ms.
            boolean wav = size >= 44 && new String(head, 0, 4, "US-ASCII").equals("RIFF") && new String(head, 8, 4, "US-ASCII").equals("WAVE");
            int byteRate = (head[28] & 255) | (head[29] & 255) << 8 | (head[30] & 255) << 16 | (head[31] & 255) << 24;
            // WAV from its header, anything else as 128 kbit/s
            return new ShadowMediaPlayer.MediaInfo((int) Math.max(1, wav && byteRate > 0 ? (size - 44) * 1000 / byteRate : size / 16), 0);
        } catch (Exception e) {
            return null;
        }
    }

    // a 440 Hz tone, 44.1 kHz mono 16-bit PCM
    public static void writeWav(File file, long ms) throws IOException {
        int samples = (int) (44100 * ms / 1000), len = samples * 2;
        byte[] b = new byte[44 + len];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) b[at[i] + j] = (byte) tags[i].charAt(j);
        int[][] ints = {{4, 36 + len}, {16, 16}, {24, 44100}, {28, 88200}, {40, len}};
        for (int[] f : ints) for (int j = 0; j < 4; j++) b[f[0] + j] = (byte) (f[1] >> (8 * j));
        b[20] = 1; b[22] = 1; b[32] = 2; b[34] = 16;
        for (int i = 0; i < samples; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            b[44 + 2 * i] = (byte) v;
            b[45 + 2 * i] = (byte) (v >> 8);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b);
        }
    }
}
