/*
 * Probes a media file with MediaExtractor, keeping an AVC video track and an AAC audio track. The
 * scan stops once both are found. Each kept track becomes a MediaFormat2 with its mime, size or
 * rate, a measured sample period and a usable duration. The source's duration is the smallest of
 * those durations. The Parcel constructor rebuilds the same state from stored formats without
 * opening the file.
 */
package com.dalnoren.videoedit.timeline;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.AudioTiming;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;

public class MediaSource implements Parcelable {
    public final String path;
    private final EnumMap<TrackType, MediaFormat2> tracks;
    /**
     * The shortest usable duration among the kept tracks, which Clip uses as the full trim length.
     */
    public final long duration;

    public MediaSource(String path) throws IOException {
        tracks = new EnumMap<>(TrackType.class);
        this.path = path;
        if (path == null)
            throw new NullPointerException("File path is  null");

        File file = new File(path);
        if (!file.exists())
            throw new IllegalArgumentException("File path does not exist");

        MediaExtractor extractor = new MediaExtractor();
        try {
            // The extractor is released before the exception is replaced with one that names the
            // path.
            extractor.setDataSource(path);
        } catch (IOException ex) {
            extractor.release();
            throw new IOException("Failed to instantiate extractor with source(" + path + ")");
        }

        MediaFormat videoFormat = null, audioFormat = null;
        int videoTrackIndex = -1, audioTrackIndex = -1;
        final int numTracks = extractor.getTrackCount();
        for (int idx = 0; idx < numTracks; ++idx) {
            MediaFormat format = extractor.getTrackFormat(idx);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Other mime types are skipped. If several tracks share a kept type before the scan
            // ends, the later one replaces the earlier.
            if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                videoFormat = format;
                videoTrackIndex = idx;
            }
            if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                audioFormat = format;
                audioTrackIndex = idx;
            }

            if (videoFormat != null && audioFormat != null)
                break;
        }

        // The extractor is released here too, since the constructor throws before reaching the
        // final release.
        if (videoFormat == null && audioFormat == null) {
            extractor.release();
            throw new IllegalArgumentException("No supported track found");
        }

        // Starts at Long.MAX_VALUE so the first kept track's duration always becomes the minimum.
        long duration = Long.MAX_VALUE;
        if (videoFormat != null) {
            MediaFormat2 videoTrack = new MediaFormat2();
            videoTrack.setMime(videoFormat.getString(MediaFormat.KEY_MIME));
            videoTrack.setPixelWidth(videoFormat.getInteger(MediaFormat.KEY_WIDTH));
            videoTrack.setPixelHeight(videoFormat.getInteger(MediaFormat.KEY_HEIGHT));

            // Sample period is taken from the gap between the first two samples
            extractor.selectTrack(videoTrackIndex);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long initTime = extractor.getSampleTime();
            // Skips samples at time 0 so the gap is measured to the first later sample, if any.
            do {
                extractor.advance();
            } while (extractor.getSampleTime() <= 0 && extractor.getSampleTrackIndex() >= 0);

            // The period is the gap to the first later sample plus 1: samples at 0 and 33333 give
            // 33334. The usable duration then drops two periods, so 10000000 becomes 9933332.
            videoTrack.setSamplePeriod(extractor.getSampleTime() - initTime + 1);
            // Usable duration leaves out the last two sample periods
            videoTrack.setDuration(videoFormat.getLong(MediaFormat.KEY_DURATION) - (long)(videoTrack.getSamplePeriod() * 2));
            extractor.unselectTrack(videoTrackIndex);

            tracks.put(TrackType.VIDEO, videoTrack);
            duration = Math.min(Long.MAX_VALUE, videoTrack.getDuration());
        }
        if (audioFormat != null) {
            MediaFormat2 audioTrack = new MediaFormat2();
            audioTrack.setMime(audioFormat.getString(MediaFormat.KEY_MIME));
            // This duration is overwritten below, once the sample period is known.
            audioTrack.setDuration(audioFormat.getLong(MediaFormat.KEY_DURATION));
            audioTrack.setSampleRate(audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            audioTrack.setChannelCount(audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

            extractor.selectTrack(audioTrackIndex);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long initTime = extractor.getSampleTime();
            do {
                extractor.advance();
            } while (extractor.getSampleTime() <= 0 && extractor.getSampleTrackIndex() >= 0);

            // The measured gap plus 1 is passed to AudioTiming.frameDurationUs together with the
            // sample rate and channel count, and its result is stored as the period.
            audioTrack.setSamplePeriod(AudioTiming.frameDurationUs(audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                                                   audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                                                                   extractor.getSampleTime() - initTime + 1));
            audioTrack.setDuration(audioFormat.getLong(MediaFormat.KEY_DURATION) - (long)(audioTrack.getSamplePeriod() * 2));
            extractor.unselectTrack(audioTrackIndex);

            tracks.put(TrackType.AUDIO, audioTrack);
            // The source duration becomes the shorter of the video and audio usable durations.
            duration = Math.min(duration, audioTrack.getDuration());
        }

        extractor.release();
        this.duration = duration;
    }

    public MediaSource(Parcel in) {
        this.tracks = new EnumMap<>(TrackType.class);
        this.path = in.readString();
        long duration = Long.MAX_VALUE;

        final int numTracks = in.readInt();
        // Rejects a parcel with no tracks, matching the probing constructor's rule.
        if (numTracks == 0)
            throw new IllegalArgumentException("No supported track found");

        for (int idx = 0; idx < numTracks; ++idx) {
            TrackType key = TrackType.valueOf(in.readString());
            MediaFormat2 trackFormat = in.readParcelable(MediaFormat2.class.getClassLoader());
            tracks.put(key, trackFormat);

            // This gives the same value as the probing constructor, because each stored format
            // already holds its usable duration.
            duration = Math.min(duration, trackFormat.getDuration());
        }

        this.duration = duration;
    }

    public String getPath() {
        return this.path;
    }

    public static final Creator<MediaSource> CREATOR = new Creator<MediaSource>() {
        @Override
        public MediaSource createFromParcel(Parcel in) {
            return new MediaSource(in);
        }

        @Override
        public MediaSource[] newArray(int size) {
            return new MediaSource[size];
        }
    };

    public boolean hasTrack(TrackType type) {
        return tracks.get(type) != null;
    }

    public MediaFormat2 getTrackFormat(TrackType type) {
        return tracks.get(type);
    }

    public String getFileName() {
        int index = path.lastIndexOf(File.separator);
        // With no separator, lastIndexOf gives -1 and the whole path is returned.
        return path.substring(index + 1);
    }

    public long getDuration() {
        return this.duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;

        final MediaSource other = (MediaSource)obj;
        if (!path.equals(other.path))
            return false;
        // Once the counts match, checking each track present here is enough to compare both maps.
        if (tracks.size() != other.tracks.size())
            return false;

        for (TrackType type : TrackType.values()) {
            if (tracks.get(type) != null && !tracks.get(type).equals(other.tracks.get(type)))
                return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return getFileName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(tracks.size());
        // Tracks are written in TrackType order and only when present, so the count written above
        // matches the entries that follow.
        for (TrackType type : TrackType.values()) {
            if (tracks.get(type) != null) {
                dest.writeString(type.toString());
                dest.writeParcelable(tracks.get(type), flags);
            }
        }
    }
}
