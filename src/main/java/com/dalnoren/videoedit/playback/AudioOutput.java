/*
 * Plays 16-bit PCM byte frames through a streaming AudioTrack on the music stream. configure
 * builds and starts the track, and rebuilds it only when the sample rate or channel count differs
 * from the last call. writeFrame then pushes each frame's bytes into that track, and flush or
 * release discard queued audio. release resets the cached format to -1, so the next configure
 * always rebuilds. Only configure holds the instance lock; the other methods read the track field
 * without it.
 */
package com.dalnoren.videoedit.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.dalnoren.videoedit.codec.frame.ByteFrame;

public class AudioOutput {
    private AudioTrack track = null;
    /**
     * Format of the current track; -1 means no track, so any real rate or channel count forces a
     * rebuild.
     */
    private int sampleRate = -1;
    private int channelCount = -1;

    public void release() {
        if(track != null) {
            track.flush();
            track.release();
            track = null;
        }
        sampleRate = -1;
        channelCount = -1;
    }

    public void configure(int sampleRate, int channels) {
        synchronized(this) {
            // The same format keeps the running track. A change stops, flushes and releases the
            // old track before a new one is built.
            if(this.sampleRate != sampleRate || this.channelCount != channels){
                if(track != null) {
                    track.stop();
                    track.flush();
                    track.release();
                    track = null;
                }
                // Maps channel counts 1 through 7 to a speaker mask; any other count, such as 0 or
                // 8, keeps the default mask.
                int channelMask = AudioFormat.CHANNEL_OUT_DEFAULT;
                switch (channels) {
                    case 1:
                        channelMask = AudioFormat.CHANNEL_OUT_MONO;
                        break;
                    case 2:
                        channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                        break;
                    case 3:
                        channelMask = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                        break;
                    case 4:
                        channelMask = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                        break;
                    case 5:
                        channelMask = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER| AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                        break;
                    case 6:
                        channelMask = AudioFormat.CHANNEL_OUT_5POINT1;
                        break;
                    case 7:
                        channelMask = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                        break;

                    default:
                        break;
                }
                // The buffer is sized to the platform minimum for this rate, mask and 16-bit
                // encoding.
                int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC, sampleRate,
                        channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, minSize,
                        AudioTrack.MODE_STREAM);
                // A playback rate equal to the sample rate plays at normal speed.
                track.setPlaybackRate(sampleRate);
                track.play();

                // Recorded only after the new track is playing, so later calls compare against the
                // format actually in use.
                this.sampleRate = sampleRate;
                this.channelCount = channels;
            }
        }
    }

    public boolean writeFrame(ByteFrame byteFrame) {
        // With no configured track the frame is dropped and false is returned; an exception from
        // write is logged and also gives false.
        if (track != null) {
            byte[] data = byteFrame.getBytes();
            try {
                track.write(data, 0, data.length);
                return true;
            } catch (Exception e) {
                Log.e("AudioRenderer", "Failed to write audio data", e);
            }
        }
        return false;
    }

    public void flush() {
        if(track != null) {
            // Drops audio that was written but not yet played; the track keeps its state and
            // format.
            track.flush();
        }
    }
}
