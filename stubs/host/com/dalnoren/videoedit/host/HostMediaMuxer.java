// Stands in for android.media.MediaMuxer (MUXER_OUTPUT_MPEG_4): writes a real MP4 file with
// org.mp4parser isoparser - ftyp, an mdat of the samples as they come (H.264 start codes turned
// into lengths, as the device's writer does), and at stop a moov with each track's format
// (avc1 with SPS/PPS from csd-0/csd-1, mp4a with csd-0), times, sizes, offsets and sync samples.
// Robolectric's ShadowMediaMuxer only copies the sample bytes to the file.
package com.dalnoren.videoedit.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.mp4parser.Box;
import org.mp4parser.boxes.iso14496.part12.DataEntryUrlBox;
import org.mp4parser.boxes.iso14496.part12.DataInformationBox;
import org.mp4parser.boxes.iso14496.part12.DataReferenceBox;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MediaInformationBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.SoundMediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.StaticChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.iso14496.part12.VideoMediaHeaderBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Implements(MediaMuxer.class)
public class HostMediaMuxer {
    private static class Track {
        final MediaFormat format;
        final boolean video;
        final long scale;
        final List<long[]> samples = new ArrayList<>(); // offset, size, time (us), sync

        Track(MediaFormat format) {
            this.format = format;
            video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
            scale = video ? 90000 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
    }

    private RandomAccessFile out;
    private final List<Track> tracks = new ArrayList<>();
    private boolean started, stopped;
    private long mdatStart;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null)
            throw new IllegalArgumentException("path must not be null");
        // Only MUXER_OUTPUT_MPEG_4 is accepted in this stub. The platform also takes its other
        // output formats, such as WebM and 3GPP, which throw IllegalArgumentException here.
        if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            throw new IllegalArgumentException("format: " + format + " is invalid");
        out = new RandomAccessFile(path, "rw");
        out.setLength(0);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started)
            throw new IllegalStateException("Muxer is not initialized.");
        tracks.add(new Track(format));
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        if (started || tracks.isEmpty())
            throw new IllegalStateException("Can't start due to wrong state.");
        started = true;
        try {
            write(new FileTypeBox("isom", 512, Arrays.asList("isom", "iso2", "avc1", "mp41")));
            mdatStart = out.length();
            out.seek(mdatStart);
            out.writeInt(8);
            out.write("mdat".getBytes("US-ASCII"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started || stopped)
            throw new IllegalStateException("Can't write, muxer is not started");
        if (trackIndex < 0 || trackIndex >= tracks.size())
            throw new IllegalArgumentException("trackIndex is invalid");
        if (info.size < 0 || info.offset < 0 || info.offset + info.size > data.capacity() || info.presentationTimeUs < 0)
            throw new IllegalArgumentException("bufferInfo must specify a valid buffer offset, size and presentation time");
        if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            return;
        Track track = tracks.get(trackIndex);
        byte[] bytes = new byte[info.size];
        ByteBuffer sample = data.duplicate();
        sample.limit(info.offset + info.size).position(info.offset);
        sample.get(bytes);
        if (track.video)
            bytes = lengthPrefixed(bytes);
        long offset;
        try {
            offset = out.length();
            out.seek(offset);
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        boolean sync = !track.video || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        track.samples.add(new long[]{offset, bytes.length, info.presentationTimeUs, sync ? 1 : 0});
    }

    @Implementation
    protected void stop() {
        if (!started || stopped)
            throw new IllegalStateException("Can't stop due to wrong state.");
        stopped = true;
        try {
            writeMovie();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeMovie() throws IOException {
        long end = out.length();
        out.seek(mdatStart);
        out.writeInt((int) (end - mdatStart));
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        mvhd.setTimescale(1000);
        mvhd.setNextTrackId(tracks.size() + 1);
        moov.addBox(mvhd);
        long movieMs = 0;
        for (int i = 0; i < tracks.size(); i++) {
            TrackBox trak = trackBox(tracks.get(i), i + 1);
            movieMs = Math.max(movieMs, trak.getTrackHeaderBox().getDuration());
            moov.addBox(trak);
        }
        mvhd.setDuration(movieMs);
        out.seek(end);
        write(moov);
    }

    @Implementation
    protected void release() {
        if (started && !stopped)
            stop();
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }

    private void write(Box box) throws IOException {
        out.seek(out.length());
        box.getBox(out.getChannel());
    }

    private static TrackBox trackBox(Track track, int id) throws IOException {
        int n = track.samples.size();
        long[] sizes = new long[n], offsets = new long[n];
        List<TimeToSampleBox.Entry> times = new ArrayList<>();
        List<Long> syncs = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < n; i++) {
            long[] s = track.samples.get(i);
            offsets[i] = s[0];
            sizes[i] = s[1];
            if (s[3] == 1)
                syncs.add(i + 1L);
            long t = s[2] * track.scale / 1000000;
            // No composition offset table is written. A sample timed earlier than the one before
            // it, as with reordered B-frames, therefore gets a delta of 0 here, whereas the
            // platform's MP4 writer keeps such times through composition offsets.
            long delta = i + 1 < n ? Math.max(0, track.samples.get(i + 1)[2] * track.scale / 1000000 - t)
                    : times.isEmpty() ? (track.video ? track.scale / 30 : 1024) : times.get(times.size() - 1).getDelta();
            total += delta;
            if (!times.isEmpty() && times.get(times.size() - 1).getDelta() == delta)
                times.get(times.size() - 1).setCount(times.get(times.size() - 1).getCount() + 1);
            else
                times.add(new TimeToSampleBox.Entry(1, delta));
        }

        SampleTableBox stbl = new SampleTableBox();
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(track.video ? videoEntry(track.format) : audioEntry(track.format));
        stbl.addBox(stsd);
        TimeToSampleBox stts = new TimeToSampleBox();
        stts.setEntries(times);
        stbl.addBox(stts);
        if (track.video) {
            SyncSampleBox stss = new SyncSampleBox();
            long[] numbers = new long[syncs.size()];
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = syncs.get(i);
            stss.setSampleNumber(numbers);
            stbl.addBox(stss);
        }
        SampleSizeBox stsz = new SampleSizeBox();
        stsz.setSampleSizes(sizes);
        stbl.addBox(stsz);
        SampleToChunkBox stsc = new SampleToChunkBox();
        // Each sample becomes a chunk of its own, with one chunk offset per sample. The platform's
        // MP4 writer instead groups consecutive samples into interleaved chunks.
        stsc.setEntries(new ArrayList<>(Arrays.asList(new SampleToChunkBox.Entry(1, 1, 1))));
        stbl.addBox(stsc);
        StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
        stco.setChunkOffsets(offsets);
        stbl.addBox(stco);

        DataReferenceBox dref = new DataReferenceBox();
        DataEntryUrlBox url = new DataEntryUrlBox();
        url.setFlags(1);
        dref.addBox(url);
        DataInformationBox dinf = new DataInformationBox();
        dinf.addBox(dref);
        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(track.video ? new VideoMediaHeaderBox() : new SoundMediaHeaderBox());
        minf.addBox(dinf);
        minf.addBox(stbl);

        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setCreationTime(new Date());
        mdhd.setModificationTime(new Date());
        mdhd.setTimescale(track.scale);
        mdhd.setDuration(total);
        mdhd.setLanguage("und");
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType(track.video ? "vide" : "soun");
        hdlr.setName(track.video ? "VideoHandle" : "SoundHandle");
        MediaBox mdia = new MediaBox();
        mdia.addBox(mdhd);
        mdia.addBox(hdlr);
        mdia.addBox(minf);

        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setCreationTime(new Date());
        tkhd.setModificationTime(new Date());
        tkhd.setTrackId(id);
        tkhd.setDuration(total * 1000 / track.scale);
        tkhd.setEnabled(true);
        tkhd.setInMovie(true);
        if (track.video) {
            tkhd.setWidth(track.format.getInteger(MediaFormat.KEY_WIDTH));
            tkhd.setHeight(track.format.getInteger(MediaFormat.KEY_HEIGHT));
        } else {
            tkhd.setVolume(1);
        }
        TrackBox trak = new TrackBox();
        trak.addBox(tkhd);
        trak.addBox(mdia);
        return trak;
    }

    private static VisualSampleEntry videoEntry(MediaFormat format) {
        VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
        avc1.setDataReferenceIndex(1);
        avc1.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
        avc1.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
        avc1.setHorizresolution(72);
        avc1.setVertresolution(72);
        avc1.setFrameCount(1);
        avc1.setDepth(24);
        avc1.setCompressorname("AVC Coding");
        List<ByteBuffer> sps = nalUnits(format.getByteBuffer("csd-0")), pps = nalUnits(format.getByteBuffer("csd-1"));
        AvcConfigurationBox avcC = new AvcConfigurationBox();
        avcC.setConfigurationVersion(1);
        if (!sps.isEmpty() && sps.get(0).remaining() > 3) {
            avcC.setAvcProfileIndication(sps.get(0).get(1) & 0xFF);
            avcC.setProfileCompatibility(sps.get(0).get(2) & 0xFF);
            avcC.setAvcLevelIndication(sps.get(0).get(3) & 0xFF);
        }
        avcC.setLengthSizeMinusOne(3);
        avcC.setSequenceParameterSets(sps);
        avcC.setPictureParameterSets(pps);
        avc1.addBox(avcC);
        return avc1;
    }

    private static AudioSampleEntry audioEntry(MediaFormat format) {
        AudioSampleEntry mp4a = new AudioSampleEntry("mp4a");
        mp4a.setDataReferenceIndex(1);
        mp4a.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        mp4a.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        mp4a.setSampleSize(16);
        ByteBuffer csd = format.getByteBuffer("csd-0");
        byte[] config = new byte[csd == null ? 0 : csd.remaining()];
        if (csd != null)
            csd.duplicate().get(config);
        // ES_Descriptor: DecoderConfigDescriptor (AAC, audio stream) with the AudioSpecificConfig,
        // then the SLConfigDescriptor.
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        es.write(3);
        es.write(3 + 2 + 13 + 2 + config.length + 3);
        es.write(0);
        es.write(1);
        es.write(0);
        es.write(4);
        es.write(13 + 2 + config.length);
        es.write(0x40);
        es.write(0x15);
        es.write(new byte[11], 0, 11);
        es.write(5);
        es.write(config.length);
        es.write(config, 0, config.length);
        es.write(6);
        es.write(1);
        es.write(2);
        ESDescriptorBox esds = new ESDescriptorBox();
        esds.setData(ByteBuffer.wrap(es.toByteArray()));
        mp4a.addBox(esds);
        return mp4a;
    }

    private static List<ByteBuffer> nalUnits(ByteBuffer annexB) {
        List<ByteBuffer> units = new ArrayList<>();
        if (annexB == null)
            return units;
        byte[] b = new byte[annexB.remaining()];
        annexB.duplicate().get(b);
        for (int[] u : startCodeUnits(b))
            units.add(ByteBuffer.wrap(b, u[0], u[1] - u[0]).slice());
        return units;
    }

    /** Start and end of each NAL unit after a 00 00 01 start code; the whole array if none. */
    private static List<int[]> startCodeUnits(byte[] b) {
        List<int[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < b.length; i++)
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                if (start >= 0)
                    units.add(new int[]{start, i > 0 && b[i - 1] == 0 ? i - 1 : i});
                start = i + 3;
                i += 2;
            }
        units.add(new int[]{Math.max(start, 0), b.length});
        return units;
    }

    private static byte[] lengthPrefixed(byte[] annexB) {
        ByteBuffer out = ByteBuffer.allocate(annexB.length + 4 * annexB.length / 3 + 4);
        for (int[] u : startCodeUnits(annexB))
            out.putInt(u[1] - u[0]).put(annexB, u[0], u[1] - u[0]);
        return Arrays.copyOf(out.array(), out.position());
    }
}
