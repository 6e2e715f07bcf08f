/*
 * Builds and wires an export pipeline that turns source tracks, a video timeline and an audio mix
 * into one MP4 file. The constructor picks the output video size from the stereo layout and the
 * AVC encoder's width limit, and sets AVC and AAC output formats. It then creates each stage and
 * links it to the next through listener fields that read the volatile stage fields at call time.
 * Encoder format changes register tracks on MovieMuxer, whose progress and stop events reach the
 * caller through a weakly held ExporterCallback. release tears the stages down and stops the muxer
 * last.
 */
package com.dalnoren.videoedit.export;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;

import com.dalnoren.videoedit.common.StereoMode;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.decoder2.AudioExtractor;
import com.dalnoren.videoedit.decoder2.DecoderManager;
import com.dalnoren.videoedit.decoder2.VideoDecoderManager;
import com.dalnoren.videoedit.codec.encoder.AacEncoder;
import com.dalnoren.videoedit.codec.encoder.Encoder;
import com.dalnoren.videoedit.codec.encoder.VideoTranscoder;
import com.dalnoren.videoedit.codec.frame.CodecBuffer;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.codec.frame.FrameBatch;
import com.dalnoren.videoedit.common.processing.ProcessThread;
import com.dalnoren.videoedit.common.processing.audio.AudioMixer;
import com.dalnoren.videoedit.common.processing.effect.VideoFrameProcessor;
import com.dalnoren.videoedit.timeline.AudioMix;
import com.dalnoren.videoedit.timeline.Composition;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.Timeline;
import com.dalnoren.videoedit.timeline.TrackSet;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Export pipeline. Video runs videoExtractor, videoProcessor, videoTranscoder, muxer. Audio runs
 * audioExtractor, audioMixer, audioEncoder, muxer. Each listener returns false once its
 * downstream field is null, so nothing flows after release.
 */
@SuppressWarnings("WeakerAccess")
public class Exporter {
    /**
     * Held weakly so the exporter does not keep the caller alive; progress and stop events are
     * dropped once the caller has been collected.
     */
    private final WeakReference<ExporterCallback> callback;

    private VideoDecoderManager videoExtractor;
    private AudioExtractor audioExtractor;
    /**
     * The stage fields are volatile because listeners run on stage threads while release nulls the
     * fields on another. Each listener copies its field into a local once, so the null check and
     * the call use the same object.
     */
    private volatile VideoFrameProcessor videoProcessor;
    private volatile VideoTranscoder videoTranscoder;
    private volatile AudioMixer audioMixer;
    private volatile AacEncoder audioEncoder;
    private volatile MovieMuxer muxer;

    private String outputPath;
    private final StereoMode layout;

    /**
     * Set by finishInput; the demux listeners pass batches downstream only while it is true.
     */
    private volatile boolean inputFinished;

    private final DecoderManager.Listener videoDemuxListener = new DecoderManager.Listener() {
        @Override
        public boolean onBatch(FrameBatch batch) {
            // Returns true only when inputFinished is set, the processor still exists and its
            // queueInput takes the batch; otherwise returns false.
            VideoFrameProcessor processor = videoProcessor;
            return inputFinished && processor != null && processor.queueInput(batch);
        }
    };

    private final DecoderManager.Listener audioDemuxListener = new DecoderManager.Listener() {
        @Override
        public boolean onBatch(FrameBatch batch) {
            // Same gate as the video side, feeding the audio mixer.
            AudioMixer mixer = audioMixer;
            return inputFinished && mixer != null && mixer.queueInput(batch);
        }
    };

    private final ProcessThread.OutputListener videoProcessorListener = new ProcessThread.OutputListener() {
        @Override
        public boolean onOutput(Frame bb) {
            // Returns false when the transcoder has been released or its queuePacket refuses the
            // frame.
            VideoTranscoder transcoder = videoTranscoder;
            return transcoder != null && transcoder.queuePacket(bb);
        }
    };

    private final ProcessThread.OutputListener audioMixerListener = new ProcessThread.OutputListener() {
        @Override
        public boolean onOutput(Frame bb) {
            AacEncoder encoder = audioEncoder;
            return encoder != null && encoder.queuePacket(bb);
        }
    };

    private final Encoder.EncoderListener videoFormatListener = new Encoder.EncoderListener() {

        @Override
        public void onFirstOutput() {
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            // Each encoder reports its output format here. The muxer adds one track per format and
            // starts its writing thread only after both the AVC and the AAC formats have arrived.
            MovieMuxer mux = muxer;
            if(mux != null) {
                mux.addTrack(format);
            }
        }
    };

    private final Encoder.OutputSink videoSampleListener = new Encoder.OutputSink() {
        @Override
        public boolean onOutput(CodecBuffer bb) {
            MovieMuxer mux = muxer;
            // False when the muxer is gone, its video queue already holds 30 samples, or it is no
            // longer accepting samples.
            return mux != null && mux.queueVideo(bb);
        }
    };

    private final Encoder.EncoderListener audioFormatListener = new Encoder.EncoderListener() {

        @Override
        public void onFirstOutput() {
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            MovieMuxer mux = muxer;
            if(mux != null) {
                mux.addTrack(format);
            }
        }
    };

    private final Encoder.OutputSink audioSampleListener = new Encoder.OutputSink() {
        @Override
        public boolean onOutput(CodecBuffer bb) {
            MovieMuxer mux = muxer;
            return mux != null && mux.queueAudio(bb);
        }
    };

    private final MovieMuxer.MuxListener muxListener = new MovieMuxer.MuxListener() {
        @Override
        public void onMuxStarted() {
            Log.v("Exporter", "onMuxStarted");
        }

        @Override
        public void onProgress(float p) {
            Log.v("Exporter", "onMuxProgressChanged " + p);
            // The callback may have been collected, so it is fetched and null-checked on every
            // event.
            ExporterCallback cb = callback.get();
            Log.v("Exporter", "cb " + cb);
            if (cb != null) {
                cb.onProgress(p);
            }
        }

        @Override
        public void onMuxStopped() {
            Log.v("Exporter", "onMuxStopped");
            ExporterCallback cb = callback.get();
            if (cb != null) {
                cb.onStopped();
            }
        }

        @Override
        public void onMuxSucceeded() {
            Log.v("Exporter", "onMuxSucceeded");
        }
    };

    public Exporter(Composition composition, String outputPath, ExporterCallback callback,
                    StereoMode layout) {
        // Delegates with the composition's media, video timeline and audio mix.
        this(composition.media, composition.video, composition.audio, outputPath, callback, layout);
    }

    public Exporter(TrackSet sources, Timeline videoTimeline, AudioMix audioMix, String outputFile,
                    ExporterCallback callback, StereoMode layout) {
        // The reference is stored before the null check, but a null callback still throws before
        // any codec or stage is created.
        this.callback = new WeakReference<>(callback);
        this.layout = layout;

        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }

        Log.i("Exporter", "Exporter init");
        this.outputPath = outputFile;

        MediaFormat2 videoFormat = sources.getTransform(TrackType.VIDEO);
        MediaFormat2 audioFormat = sources.getTransform(TrackType.AUDIO);

        Range<Integer> widths = null;
        // A throwaway AVC encoder is created only to read its supported width range and is then
        // released. If creation fails, widths stays null and the uncapped sizes in the else branch
        // apply.
        try {
            MediaCodec probe = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            widths = probe
                    .getCodecInfo()
                    .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .getVideoCapabilities()
                    .getSupportedWidths();
            probe.release();
        } catch (IOException e) {
            Log.e("Exporter", "Cannot check codec capability", e);
        }

        int width;
        int height;

        if (widths != null) {
            // Aspect ratio of one half of the side-by-side source frame; for 3840x1080 this is
            // 1920/1080, about 1.78.
            float videoAspect = videoFormat.getPixelWidth() / 2.f / videoFormat.getPixelHeight();
            switch (layout) {
                case HSBS_16_9: {
                    // Uses the half-frame width when the half is wider than 16:9, else the height
                    // stretched to 16:9; after the width cap, height follows from 16:9. For a
                    // 3000x1200 source the half aspect is 1.25, so width is (int)(1200*16/9)=2133
                    // and height (int)(2133*9/16)=1199, if 2133 is under the cap.
                    width = videoAspect > 16.f / 9.f
                            ? videoFormat.getPixelWidth() / 2
                            : (int) (videoFormat.getPixelHeight() * (16.f / 9.f));
                    if (width > widths.getUpper()) {
                        width = widths.getUpper();
                    }
                    height = (int) (width / (16.f / 9.f));
                    break;
                }

                case HSBS_4_3: {
                    // Same rule with a 4:3 target. A 3000x1200 source gives width 1600 and a
                    // height near 1200, truncated to an int.
                    width = videoAspect > 4.f / 3.f
                            ? videoFormat.getPixelWidth() / 2
                            : (int) (videoFormat.getPixelHeight() * (4.f / 3.f));
                    if (width > widths.getUpper()) {
                        width = widths.getUpper();
                    }
                    height = (int) (width / (4.f / 3.f));
                    break;
                }

                case Left2D: {
                    // Keeps one half of the frame. When half the source width exceeds the cap,
                    // height is scaled to keep the half-frame aspect; a 3840x1080 source with a
                    // 1920 cap stays 1920x1080.
                    if (videoFormat.getPixelWidth() / 2 > widths.getUpper()) {
                        width = widths.getUpper();
                        height = (int) (width / videoAspect);
                    } else {
                        width = videoFormat.getPixelWidth() / 2;
                        height = videoFormat.getPixelHeight();
                    }
                    break;
                }

                case SBS:
                default: {
                    // Keeps the full side-by-side frame, capped at the encoder width, with height
                    // scaled by the full-frame aspect (twice the half aspect). A 3840x1080 source
                    // capped at 1920 gets a height of about 540.
                    if (videoFormat.getPixelWidth() > widths.getUpper()) {
                        width = widths.getUpper();
                        height = (int) (width / (videoAspect * 2f));
                    } else {
                        width = videoFormat.getPixelWidth();
                        height = videoFormat.getPixelHeight();
                    }
                    break;
                }
            }
        } else {
            // Without a width range there is no cap. Half-frame layouts use half the source width
            // at full height, and the other layouts use the full source size.
            switch (layout) {
                case Left2D:
                case HSBS_4_3:
                case HSBS_16_9: {
                    width = videoFormat.getPixelWidth() / 2;
                    height = videoFormat.getPixelHeight();
                    break;
                }
                case SBS:
                default: {
                    width = videoFormat.getPixelWidth();
                    height = videoFormat.getPixelHeight();
                    break;
                }
            }
        }

        int fps = videoFormat.getFrameRate();
        // Bit rate is pixels per second times 0.128; 1920x1080 at 30 fps gives 7,962,624. The
        // double cast keeps the product from overflowing int before the final cast.
        int bitRate = (int) ((double) height * width * fps * 0.128);

        MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // COLOR_FormatSurface makes the encoder take frames from an input surface rather than from
        // byte buffers.
        videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // A key-frame interval of 1 asks for one key frame per second.
        videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        int sampleRate = audioFormat.getSampleRate();
        int channelCount = audioFormat.getChannelCount();

        MediaFormat audioOutputFormat =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        audioOutputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        // A single channel gets the mono mask; any other count, including more than two, is tagged
        // stereo.
        if (channelCount == 1) {
            audioOutputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        } else {
            audioOutputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        }

        audioOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

        // Cleared before the extractors get listeners, so no batch passes downstream until
        // finishInput is called.
        inputFinished = false;

        videoExtractor = new VideoDecoderManager(sources);
        videoExtractor.setListener(videoDemuxListener);

        audioExtractor = new AudioExtractor(sources);
        audioExtractor.setListener(audioDemuxListener);

        // The processing stages start as soon as their listeners are set. The encoders start only
        // after the muxer exists, so their first format callbacks find a non-null muxer.
        videoProcessor = new VideoFrameProcessor(videoFormat, videoTimeline);
        videoProcessor.setPaused(false);
        videoProcessor.setOutputListener(videoProcessorListener);
        videoProcessor.start();

        audioMixer = new AudioMixer(audioMix);
        audioMixer.setPaused(false);
        audioMixer.setOutputListener(audioMixerListener);
        audioMixer.start();

        videoTranscoder = new VideoTranscoder(videoFormat, videoOutputFormat, layout);
        videoTranscoder.setFormatListener(videoFormatListener);
        videoTranscoder.setOutputListener(videoSampleListener);

        audioEncoder = new AacEncoder(audioOutputFormat);
        audioEncoder.setFormatListener(audioFormatListener);
        audioEncoder.setOutputListener(audioSampleListener);

        // sources.getMaxEnd() is the duration the muxer divides sample times by to compute
        // progress.
        muxer = new MovieMuxer(outputFile, sources.getMaxEnd(), muxListener);

        videoTranscoder.start();
        audioEncoder.start();

        Log.i("Exporter", "Exporter init end");
    }

    public void release() {
        // Video stages are stopped from the encoder back to the extractor, then audio the same
        // way, each field being nulled as it goes.
        if (videoTranscoder != null) {
            videoTranscoder.requestStop(false);
            videoTranscoder = null;
        }

        if (videoProcessor != null) {
            videoProcessor.release();
            videoProcessor = null;
        }

        if (videoExtractor != null) {
            videoExtractor.stopAndJoin();
            videoExtractor = null;
        }

        if (audioEncoder != null) {
            audioEncoder.requestStop(false);
            audioEncoder = null;
        }

        if (audioMixer != null) {
            audioMixer.release();
            audioMixer = null;
        }

        if (audioExtractor != null) {
            audioExtractor.stopAndJoin();
            audioExtractor = null;
        }

        if (muxer != null) {
            // stop joins the muxer thread, which finalizes the file and fires onMuxStopped, before
            // release clears the queues.
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    public void finishInput() {
        // Only sets the flag; the demux listeners read it on each batch.
        inputFinished = true;
    }

    public interface ExporterCallback {
        void onStopped();

        void onProgress(float p);
    }
}
