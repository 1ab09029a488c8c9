/*
 * Java side of the "native" library. The static initializer loads and initializes the library
 * once, when the class is first used. Static natives need no instance, while the instance natives
 * each run one job, and mode records which of these a caller such as AudioCreatorService
 * dispatches to. Progress comes back to callback through updateJniWorkProgress.
 */
package com.dranolio.audiojoiner;

import android.content.Context;
import android.os.Handler;

import java.nio.ByteBuffer;

public class JNI {

    static final int MODE_LOAD = 0;
    static final int MODE_DRAW = 1;
    static final int MODE_RENDER = 2;

    public JniCallback callback = null;

    public int mode = MODE_LOAD;

    static {
        // initialize is native, so it can only run once the library is loaded.
        System.loadLibrary("native");
        initialize();
    }

    public JNI(Context context) {
        new Handler();
    }

    public static native void initialize();

    public native int renderAudio(String returnFileName);

    public static native int setAudioSources(String[] sources);

    public static native void updateGlobalVolume(float[] globalVolume, int srcIndex);

    public static native void setNormFactors(float[] normalisationFactors);

    public static native boolean isSourceLoaded(String filePath);

    public static native float[] getNormFactors();

    public final native int getFrameGainsJni(ByteBuffer framesBuffer, int bitrate, int startFrameId);

    public final native int getRawSamplesJni(ByteBuffer wavBuffer, int samplesCount, int startSampleId);

    public static native boolean seekAudioSample(int pos, int reelLimit, int[] indices);

    public static native void setReelSources(int pos, int[] indices);

    public static native void updateTrimsArray(int[] temp_buf, int start, int end);

    public static native void updateFiltersArray(float[] temp_buf, int start, int len);

    public static native void updateSplitsArray(int[] temp_buf, int start, int end);

    public static native void stopItJni(boolean stopIt, int source);

    public static native void releaseAudioSource(String filePath);

    // receives the work progress of the native code
    public void updateJniWorkProgress(int percent) {

        // callback must be an AudioCreatorCallback; any other JniCallback implementation fails
        // this cast with a ClassCastException.
        if (callback != null) {
            ((AudioCreatorCallback) callback).postUpdateJniWorkProgress(percent);
        }
    }

    /**
     * Declares no methods; updateJniWorkProgress reaches the real receiver by casting.
     */
    public interface JniCallback {
    }
}
