// Stands in for android.media.MediaExtractor on real MP4 files (Robolectric's own serves only
// registered tracks, with every sample time 0): tracks and formats from Mp4File; samples with their
// bytes, presentation times and sync flags, read in time order across the selected tracks.
package com.dalnoren.videoedit.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

@Implements(MediaExtractor.class)
public class HostMediaExtractor {
    private Mp4File mp4;
    private RandomAccessFile file;
    private boolean[] selected;
    private int[] next;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        File f = new File(path);
        if (!f.isFile())
            throw new IOException("Failed to instantiate extractor: " + path);
        mp4 = new Mp4File(f);
        file = new RandomAccessFile(f, "r");
        selected = new boolean[mp4.tracks.size()];
        next = new int[mp4.tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return mp4 == null ? 0 : mp4.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mp4.tracks.get(index).format();
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= selected.length)
            throw new IllegalArgumentException("track " + index);
        if (!selected[index])
            next[index] = 0;
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        if (index < 0 || index >= selected.length)
            throw new IllegalArgumentException("track " + index);
        selected[index] = false;
    }

    /** Moves each selected track to the sync sample the mode picks for the time. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < selected.length; t++) {
            if (!selected[t])
                continue;
            Mp4File.Track track = mp4.tracks.get(t);
            int before = -1, after = -1;
            for (int i = 0; i < track.size.length; i++) {
                if (!track.sync[i])
                    continue;
                if (track.timeUs[i] <= timeUs && (before < 0 || track.timeUs[i] >= track.timeUs[before]))
                    before = i;
                if (track.timeUs[i] >= timeUs && (after < 0 || track.timeUs[i] < track.timeUs[after]))
                    after = i;
            }
            int pick;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC)
                pick = after >= 0 ? after : track.size.length;
            else if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || after < 0)
                pick = before >= 0 ? before : after;
            else
                pick = before < 0 || track.timeUs[after] - timeUs < timeUs - track.timeUs[before] ? after : before;
            next[t] = pick < 0 ? 0 : pick;
        }
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0)
            return false;
        next[t]++;
        return getSampleTrackIndex() >= 0;
    }

    /** The selected track whose next sample comes first in time; -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int t = 0; selected != null && t < selected.length; t++) {
            Mp4File.Track track = mp4.tracks.get(t);
            if (selected[t] && next[t] < track.size.length
                    && (best < 0 || track.timeUs[next[t]] < mp4.tracks.get(best).timeUs[next[best]]))
                best = t;
        }
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : mp4.tracks.get(t).timeUs[next[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        if (t < 0)
            return -1;
        // Only the sync flag is reported here. Unlike the platform, this stub never sets
        // SAMPLE_FLAG_ENCRYPTED or SAMPLE_FLAG_PARTIAL_FRAME.
        return mp4.tracks.get(t).sync[next[t]] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : mp4.tracks.get(t).size[next[t]];
    }

    /** Writes the sample at offset; the buffer then spans it (position offset, limit its end). */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0)
            return -1;
        byte[] bytes;
        try {
            bytes = mp4.tracks.get(t).read(file, next[t]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (buffer.capacity() - offset < bytes.length)
            throw new IllegalArgumentException("Buffer of " + buffer.capacity() + " bytes cannot take a sample of " + bytes.length);
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.limit(offset + bytes.length);
        buffer.position(offset);
        return bytes.length;
    }

    @Implementation
    protected void release() {
        try {
            if (file != null)
                file.close();
        } catch (IOException ignored) {
        }
        file = null;
        mp4 = null;
        selected = null;
    }
}
