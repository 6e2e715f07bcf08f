// Stands in for the device's MP4 parser (the platform's MPEG4 extractor): reads the tracks of an
// MP4 file with org.mp4parser isoparser - their formats as MediaExtractor reports them, and each
// sample's file offset, size, presentation time and sync flag. Used by HostMediaExtractor,
// HostMediaMetadataRetriever and HostMediaStore.
package com.dalnoren.videoedit.host;

import android.media.MediaFormat;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.EditListBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

final class Mp4File {
    static final byte[] START_CODE = {0, 0, 0, 1};

    static final class Track {
        String mime;
        int width, height, sampleRate, channels, nalLength, maxSize;
        long durationUs;
        final List<byte[]> csd = new ArrayList<>();
        long[] offset, timeUs;
        int[] size;
        boolean[] sync;

        boolean isVideo() {
            return mime.startsWith("video/");
        }

        /** A fresh MediaFormat each call, as MediaExtractor.getTrackFormat gives. */
        MediaFormat format() {
            MediaFormat f = isVideo() ? MediaFormat.createVideoFormat(mime, width, height)
                    : MediaFormat.createAudioFormat(mime, sampleRate, channels);
            f.setLong(MediaFormat.KEY_DURATION, durationUs);
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
            if (isVideo() && durationUs > 0)
                f.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(size.length * 1e6 / durationUs));
            for (int i = 0; i < csd.size(); i++)
                f.setByteBuffer("csd-" + i, ByteBuffer.wrap(csd.get(i).clone()));
            return f;
        }

        /** The sample's bytes as the device's extractor gives them: H.264 NAL units with start codes. */
        byte[] read(RandomAccessFile file, int i) throws IOException {
            byte[] b = new byte[size[i]];
            file.seek(offset[i]);
            file.readFully(b);
            // Length fields become start codes only when they are four bytes long; with shorter
            // length fields the sample is returned as stored, while the device's extractor
            // converts those too.
            if (nalLength == 4)
                for (int p = 0; p + 4 <= b.length; ) {
                    int n = ByteBuffer.wrap(b, p, 4).getInt();
                    System.arraycopy(START_CODE, 0, b, p, 4);
                    if (n < 0 || n > b.length - p - 4)
                        break;
                    p += 4 + n;
                }
            return b;
        }
    }

    final File file;
    final List<Track> tracks = new ArrayList<>();

    Mp4File(File file) throws IOException {
        this(file, new FileInputStream(file).getChannel());
    }

    /** Reads the boxes from the channel's position; the channel is closed when the file is known. */
    Mp4File(File file, FileChannel channel) throws IOException {
        this.file = file;
        try {
            IsoFile iso = new IsoFile(channel);
            MovieBox moov = iso.getMovieBox();
            if (moov == null)
                throw new IOException("Not an MP4 file: " + file);
            long movieScale = moov.getMovieHeaderBox().getTimescale();
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                Track t = readTrack(trak, movieScale);
                if (t != null)
                    tracks.add(t);
            }
        } catch (RuntimeException e) {
            throw new IOException("Cannot parse " + file, e);
        } finally {
            if (file != null)
                channel.close();
        }
    }

    Track track(String mimePrefix) {
        for (Track t : tracks)
            if (t.mime.startsWith(mimePrefix))
                return t;
        return null;
    }

    long durationUs() {
        long d = 0;
        for (Track t : tracks)
            d = Math.max(d, t.durationUs);
        return d;
    }

    private static Track readTrack(TrackBox trak, long movieScale) {
        SampleTableBox stbl = trak.getSampleTableBox();
        AbstractSampleEntry entry = stbl.getSampleDescriptionBox().getSampleEntry();
        Track t = new Track();
        // Only AVC video and AAC audio tracks are read, and any other track is dropped, whereas
        // the device's extractor also lists tracks of other codecs such as HEVC.
        if (entry instanceof VisualSampleEntry && entry.getType().startsWith("avc")) {
            VisualSampleEntry v = (VisualSampleEntry) entry;
            AvcConfigurationBox avcC = Path.getPath(v, "avcC");
            t.mime = MediaFormat.MIMETYPE_VIDEO_AVC;
            t.width = v.getWidth();
            t.height = v.getHeight();
            t.nalLength = avcC.getLengthSizeMinusOne() + 1;
            t.csd.add(withStartCodes(avcC.getSequenceParameterSets()));
            t.csd.add(withStartCodes(avcC.getPictureParameterSets()));
        } else if (entry instanceof AudioSampleEntry && entry.getType().equals("mp4a")) {
            AudioSampleEntry a = (AudioSampleEntry) entry;
            t.mime = MediaFormat.MIMETYPE_AUDIO_AAC;
            t.sampleRate = (int) a.getSampleRate();
            t.channels = a.getChannelCount();
            ESDescriptorBox esds = Path.getPath(a, "esds");
            DecoderConfigDescriptor dcd = esds == null ? null : esds.getEsDescriptor().getDecoderConfigDescriptor();
            AudioSpecificConfig asc = dcd == null ? null : dcd.getAudioSpecificInfo();
            if (asc != null) {
                t.csd.add(asc.getConfigBytes());
                if (asc.getSamplingFrequency() > 0)
                    t.sampleRate = asc.getSamplingFrequency();
                if (asc.getChannelConfiguration() > 0)
                    t.channels = asc.getChannelConfiguration();
            }
        } else {
            return null;
        }

        long scale = trak.getMediaBox().getMediaHeaderBox().getTimescale();
        // Sample counts come from the sample table alone, so samples held in movie fragments are
        // not read, unlike the device's extractor, which plays fragmented MP4.
        SampleSizeBox stsz = stbl.getSampleSizeBox();
        int n = (int) stsz.getSampleCount();
        t.size = new int[n];
        t.offset = new long[n];
        t.timeUs = new long[n];
        t.sync = new boolean[n];
        for (int i = 0; i < n; i++) {
            t.size[i] = (int) (stsz.getSampleSize() > 0 ? stsz.getSampleSize() : stsz.getSampleSizeAtIndex(i));
            t.maxSize = Math.max(t.maxSize, t.size[i]);
        }

        // Offsets: samples follow each other inside their chunk.
        long[] chunks = stbl.getChunkOffsetBox().getChunkOffsets();
        long[] perChunk = stbl.getSampleToChunkBox().blowup(chunks.length);
        for (int c = 0, i = 0; c < chunks.length; c++)
            for (long k = 0, at = chunks[c]; k < perChunk[c] && i < n; k++, i++) {
                t.offset[i] = at;
                at += t.size[i];
            }

        // Presentation times: decode times plus composition offsets, less the edit list's start.
        long shift = 0, emptyUs = 0, editUs = -1;
        EditListBox elst = Path.getPath(trak, "edts/elst");
        if (elst != null)
            for (EditListBox.Entry e : elst.getEntries()) {
                if (e.getMediaTime() == -1) {
                    emptyUs += e.getSegmentDuration() * 1000000 / movieScale;
                } else {
                    shift = e.getMediaTime();
                    editUs = e.getSegmentDuration() * 1000000 / movieScale;
                    break;
                }
            }
        TimeToSampleBox stts = stbl.getTimeToSampleBox();
        long[] deltas = TimeToSampleBox.blowupTimeToSamples(stts.getEntries());
        CompositionTimeToSample ctts = stbl.getCompositionTimeToSample();
        int[] cts = ctts == null ? null : CompositionTimeToSample.blowupCompositionTimes(ctts.getEntries());
        long dts = 0;
        for (int i = 0; i < n; i++) {
            long pts = dts + (cts != null && i < cts.length ? cts[i] : 0) - shift;
            t.timeUs[i] = pts * 1000000 / scale + emptyUs;
            dts += i < deltas.length ? deltas[i] : 0;
        }
        long mediaUs = trak.getMediaBox().getMediaHeaderBox().getDuration() * 1000000 / scale;
        t.durationUs = editUs > 0 ? emptyUs + editUs : mediaUs;

        SyncSampleBox stss = stbl.getSyncSampleBox();
        if (stss == null || !t.isVideo()) {
            java.util.Arrays.fill(t.sync, true);
        } else {
            for (long number : stss.getSampleNumber())
                if (number >= 1 && number <= n)
                    t.sync[(int) number - 1] = true;
        }
        return t;
    }

    private static byte[] withStartCodes(List<ByteBuffer> units) {
        ByteBuffer out = ByteBuffer.allocate(units.stream().mapToInt(u -> 4 + u.remaining()).sum());
        for (ByteBuffer u : units)
            out.put(START_CODE).put(u.duplicate());
        return out.array();
    }
}
