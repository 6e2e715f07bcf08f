/*
 * Computes how many microseconds a 16-bit PCM buffer lasts once its requested byte size is rounded
 * up to a multiple of 4.
 */
package com.dalnoren.videoedit.codec;

public class AudioTiming {

    public static double frameDurationUs(int channelCount, int sampleRateHz, long bufferDurationUs) {
        int byteRate = channelCount * 2 * sampleRateHz;
        int count = (int) Math.round(channelCount * 2.0 * sampleRateHz * bufferDurationUs / 1E06);

        // round the byte count up to a multiple of 4
        int bufferBytes = (count % 4 != 0) ? ((count / 4) + 1) * 4 : count;

        // Mono 44100 Hz for 10000 µs: 882 bytes becomes 884, which gives about 10022.7 µs.
        double buffersPerSecond = byteRate / (double) bufferBytes;
        return 1000000 / buffersPerSecond;
    }
}
