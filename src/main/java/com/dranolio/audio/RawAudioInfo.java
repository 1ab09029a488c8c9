package com.dranolio.audio;

/**
 * Describes decoded audio; the copy constructor duplicates every field, including a changed
 * frameSize.
 */
public class RawAudioInfo {
    public int realNumSamples;

    public int estimatedNumSamples;

    public int nChannels;

    public int sampleRate;

    // Bytes in a sample
    public int bytesPerSample;

    public int realFrameSize;
    // Frame size used to round player buffers; set to 1024 for new instances
    public int frameSize;

    public RawAudioInfo(int realNumSamples, int estimatedNumSamples, int nChannels, int sampleRate, int bytesPerSample, int realFrameSize) {
        this.realNumSamples = realNumSamples;
        this.estimatedNumSamples = estimatedNumSamples;
        this.nChannels = nChannels;
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.realFrameSize = realFrameSize;
        this.frameSize = 1024;
    }

    public RawAudioInfo(RawAudioInfo other) {
        this.realNumSamples = other.realNumSamples;
        this.estimatedNumSamples = other.estimatedNumSamples;
        this.nChannels = other.nChannels;
        this.sampleRate = other.sampleRate;
        this.bytesPerSample = other.bytesPerSample;
        this.realFrameSize = other.realFrameSize;
        this.frameSize = other.frameSize;
    }

    /**
     * Rounds a buffer size up to a whole number of frames of 16-bit samples.
     *
     * @param bufferSize Buffer size in bytes
     * @return recommended player buffer size in bytes
     */
    public int getRecommendedPlayerBufferSize(int bufferSize) {
        // bufferSize holds the number of bytes we want to generate
        int numSamples = bufferSize / (nChannels * 2);
        // Rounds up to the next frame multiple: with frameSize 1024 and stereo, 5000 bytes gives
        // 1250 samples, which become 2048, so 8192 bytes.
        if (numSamples % frameSize != 0)
            numSamples = (numSamples / frameSize) * frameSize + frameSize;

        // Two bytes per sample are assumed here, whatever bytesPerSample holds.
        bufferSize = nChannels * 2 * numSamples;
        return bufferSize;
    }

    public int getTotalBytes() {
        // Uses the estimated count, not realNumSamples, so it can differ from the bytes actually
        // decoded.
        return estimatedNumSamples * nChannels * bytesPerSample;
    }
}
