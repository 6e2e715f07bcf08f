/*
 * Runs one decoder on its own thread as a queue-driven state machine: set up the extractor, create
 * and start the codec, then alternate feeding input and draining output, handing each frame to a
 * weakly held listener, and finally stop, report errors and release. Subclasses supply the MIME
 * type, the format check, output-format handling and frame construction. Clip timing (source
 * range, timeline offset, speed) converts codec timestamps to track time, and track time back to
 * source time for seeks. Callers start the thread with start() and set a listener; seekToTrackTime
 * blocks until the thread handles the seek or releases.
 */
package com.dalnoren.videoedit.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dalnoren.videoedit.codec.SynchronousCodec;
import com.dalnoren.videoedit.codec.SynchronousCodec.CodecError;
import com.dalnoren.videoedit.codec.SynchronousCodec.ErrorListener;
import com.dalnoren.videoedit.codec.SynchronousCodec.LogLevel;
import com.dalnoren.videoedit.codec.SynchronousCodec.QueuedInput;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.timeline.Clip;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * 媒体解码器
 */
public abstract class MediaDecoder<T extends Frame> extends SynchronousCodec {

    // 用于输出信息的对接口
    public interface OutputListener<T extends Frame> {
        /**
         * Return true to take ownership of the frame. Returning false keeps it pending, and the
         * thread offers it again after pause(10), or at once when a seek is waiting.
         */
        boolean onFrameReady(T packet);
    }

    // 创建解码器时传入的名字，随每一帧输出
    public final String decoderName;

    /**
     * The clip's uniqueId, copied into every frame built by the subclasses.
     */
    public final String trackName;

    // 原始视频位置
    protected final String sourcePath;

    // 时间参数
    protected final long startUs;
    /**
     * End of the source range. Outputs at or after it count as end of stream, and seeks beyond it
     * are refused.
     */
    protected final long endUs;
    /**
     * Timeline start of the clip, added to rescaled source time in toTrackTime and subtracted in
     * seekToTrackTime.
     */
    protected final long trackOffsetUs;
    /**
     * Playback speed. Source time is divided by it on output, and track time is multiplied by it
     * on seek.
     */
    protected final float timeScale;

    // 时长参数（微秒）
    protected final double durationUs;

    // 解码起始点，早于此时间且不是流尾的输出直接丢弃
    protected final long drainCutoffUs;

    // extractor，解码的起点
    protected MediaExtractor extractor;


    // 弱引用监听输出
    protected WeakReference<OutputListener<T>> outputListener;

    /**
     * Frame built by handleOutputBuffer and held until the listener accepts it. If it is still
     * held at a seek or at release, it is released.
     */
    protected Frame pendingOutput;

    /**
     * True from when a seek caller takes seekLock until it wakes. Another seek in that window
     * returns -2.
     */
    protected boolean seeking;
    /**
     * Monitor a seek caller waits on. Both the seek state and the release state notify it.
     */
    private final byte[] seekLock = new byte[0];
    /**
     * Source time of a requested seek, or -1 when none. run() checks it before every state, and
     * the seek state resets it.
     */
    private long seekTargetUs;
    /**
     * Holds the track time of the last built frame. Right after a seek it holds the seek target,
     * which is in source time.
     */
    protected long lastOutputUs;

    public MediaDecoder(String tag, Clip clip){
        decoderName = tag;
        trackName = clip.uniqueId;
        sourcePath = clip.getSourceName();
        startUs = clip.getTiming().getSourceRange().getStart();
        endUs = clip.getTiming().getSourceRange().getEnd();
        trackOffsetUs = clip.getTiming().getTimelineRange().getStart();
        timeScale = clip.getPlaybackSpeed();
        durationUs = clip.getTrackFormat().getSamplePeriod();
        // Allows one sample period, less 1000 µs, before startUs. Example: startUs 5 000 000 and a
        // 33 333 µs period give 5 000 000 − 32 333 = 4 967 667, and earlier samples are dropped in
        // drainOutput.
        drainCutoffUs = startUs - (long)(durationUs - 1000);

        // An empty reference, so run() delivers nothing until setOutputListener is called.
        outputListener = new WeakReference<>(null);
        pendingOutput = null;
        seeking = false;
        seekTargetUs = -1;
        lastOutputUs = 0;
    }

    /**
     * Linear match against the subclass list. equals is called on the list entries, so a null
     * sample compares false.
     */
    private boolean isSupportedMime(String sample) {
        for(String mime : getSupportedMimeTypes()) {
            if(mime.equals(sample)) return true;
        }
        return false;
    }

    private void releaseExtractor() {
        if(extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * Maps source time to track time: rounded (pts − startUs) / speed, plus the offset. Example:
     * pts 6 000 000, startUs 5 000 000, speed 2.0 and offset 10 000 000 give 500 000 + 10 000 000
     * = 10 500 000.
     */
    protected final long toTrackTime(MediaCodec.BufferInfo info) {
        long diff = Math.round((info.presentationTimeUs - startUs) / timeScale);
        return diff+ trackOffsetUs;
    }

    // 获取日志的tag，用父类的tag
    @Override
    protected String getLogTag() {
        return "bDEC-" + tag;
    }

    protected abstract void onOutputFormat(MediaFormat format);

    public void setOutputListener(OutputListener<T> newListener) {
        outputListener = new WeakReference<>(newListener);
    }

    @Override
    public void requestStop(boolean join){
        // run() sees stopRequested at the top of its next pass and goes straight to release. With
        // join, the caller blocks until the decoding thread ends; an interrupt is logged and ends
        // the wait.
        synchronized (this) {
            stopRequested = true;
            logMessage(LogLevel.crucial, "Force decoding thread to stop, codecEOSSent " + codecEosSent);
            if (join) {
                try {
                    join();
                } catch (InterruptedException ex) {
                    logException("Cannot join", ex);
                }
                logMessage(LogLevel.crucial, "Decoding thread joins");
            }
        }
    }

    /**
     * Wraps the output buffer at index in a frame via createPacket, returns the buffer to the
     * codec, and marks output started and, at end of stream, outputEos. Returns false only when no
     * buffer was obtained. Codec exceptions set codecError; other exceptions count as output
     * failures.
     */
    protected boolean handleOutputBuffer(int index, MediaCodec.BufferInfo info) {
        ByteBuffer buffer = null;

        // 从对应索引中取数据
        try {
            buffer = codec.getOutputBuffer(index);
        }
        catch (MediaCodec.CodecException ex) {
            logCodecError("Failed to get output buffer (codec exception)", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -8);
        }
        catch (Exception ex) {
            logException("Failed to get output buffer", ex);
            ++outputFailures;
        }

        if(buffer != null) {
            // 输入的音视频buffer
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            pendingOutput = createPacket(buffer, info, toTrackTime(info), isEndOfStream(info));
            if(pendingOutput != null)
                log(LogLevel.crucial, "Build output packet " + pendingOutput.timestampUs + " " + pendingOutput.endOfStream);

            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);

            // 从解码器中移除此buffer
            try {
                // False returns the buffer without rendering; configureCodec set no surface.
                codec.releaseOutputBuffer(index, false);
            }
            catch (MediaCodec.CodecException ex) {
                logCodecError("Failed to release output buffer (codec exception)", ex);
                codecError = new CodecError("CodecOperationErrorDomain", -8);
            }
            catch (Exception ex) {
                logException("Failed to release output buffer", ex);
            }

            // outputStarted goes back to false only on seek.
            if(!outputStarted)
                outputStarted = true;

            // 读到流尾置标志位
            if(pendingOutput.endOfStream) {
                // outputEos makes later seeks return -3 and sends the delivery state to
                // STOP_CODEC.
                outputEos = true;
                logMessage(LogLevel.detail, "Receive end-of-stream");
            }

            return true;
        }

        return false;
    }

    /***
     * 跳转到指定的轨道时间，等待解码线程处理完成
     */
    public int seekToTrackTime(long trackUs) {
        // Return codes: -999 after a codec error, -1 before the first feed, -2 while another seek
        // waits, -3 after output end, -4 once released, -6 outside the source range, 0 once the
        // decoding thread has handled the seek.
        if(codecError != null) {
            // A codec error is checked before every other condition, so it wins even on a released
            // decoder.
            logWith(LogLevel.crucial, "seekToTrackTime failed "+ trackUs + " " + codecError.domain + " " + codecError.code);
            Log.d("Tobin", trackName + "seekToTrackTime failed "+ trackUs + " " + codecError.domain + " " + codecError.code);
            return -999;
        }

        if(!started) return -1;
        if(seeking) return -2;
        if(outputEos) return -3;
        if(released) return -4;

        // Converts track time back to source time: startUs + floor((trackUs − offset) × speed).
        // Example: trackUs 10 500 000, offset 10 000 000, speed 2.0 and startUs 5 000 000 give 6
        // 000 000, which inverts the toTrackTime example.
        long targetUs = startUs + (long) Math.floor((trackUs - trackOffsetUs) * timeScale);
        // Both ends of the source range are inclusive.
        if(targetUs < startUs || targetUs > endUs) {
            logError("seekToTrackTime error " + targetUs + " " + startUs + " " + endUs);
            return -6;
        }

        logWith(LogLevel.crucial, "seekToTrackTime " + targetUs);
        Log.d("Tobin",  trackName + " seekToTrackTime " + targetUs);


        // The target is set under seekLock and the lock is held until wait() releases it. The seek
        // state notifies under the same lock, so its notify cannot come before this caller is
        // waiting.
        synchronized (seekLock){
            seeking = true;
            seekTargetUs = targetUs;
            try {
                // Woken by the seek state in run(), or by the release state when the thread ends
                // first. An interrupt also ends the wait, and the flags are cleared either way.
                if (!released) seekLock.wait();
            } catch (InterruptedException e) {
                logException("Failed to wait for seeking", e);
            }
            // The seek state already reset the target. Clearing it here matters when the wait
            // ended through release or an interrupt.
            seekTargetUs = -1;
            seeking = false;
        }

        logWith(LogLevel.crucial, "seekToTrackTime " + targetUs + " end");
        return 0;
    }

    // 创建需要回调的帧
    protected abstract T createPacket(ByteBuffer buffer, MediaCodec.BufferInfo info, long timestamp, boolean endOfStream);

    protected final boolean isEndOfStream(MediaCodec.BufferInfo info) {
        // Either the codec's end flag or a timestamp at or past endUs ends the stream, so output
        // stops at the trim end before the extractor reaches the file end.
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || info.presentationTimeUs >= endUs;
    }

    // 创建mediacodec
    @Override
    protected void createCodec() {
        // 创建mediacodec解码器
        try {
            // The MIME type comes from getCodecName(). isFormatSupported runs only after creation
            // succeeds, since it reads the codec's capabilities.
            codec = MediaCodec.createDecoderByType(getCodecName());
        }
        catch (IllegalArgumentException ex) {
            logException("Invalid MIME name", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -1);
        }
        catch (NullPointerException ex) {
            logException("No MIME name input", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -1);
        }
        catch (IOException ex) {
            logError("Failed to create codec");
            codecError = new CodecError("CodecOperationErrorDomain", -1);
        }

        if(codecError == null && !isFormatSupported()) {
            logError("Unacceptable format");
            codecError = new CodecError("CodecOperationErrorDomain", -2);
        }
    }

    @Override
    protected void configureCodec() {
        try {
            // No surface, crypto or flags. Output therefore arrives in ByteBuffers read by
            // handleOutputBuffer, and each failure kind sets its own error for the REPORT_ERROR
            // state.
            codec.configure(inputFormat, null, null, 0);
        }
        catch (MediaCodec.CodecException ex) {
            logCodecError("Failed to config codec (codec exception)", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -8);
        }
        catch (IllegalArgumentException ex) {
            logException("Format is unacceptable", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -2);
        }
        catch (IllegalStateException ex) {
            logException("Codec not in the uninitialized state " + codec, ex);
            codecError = new CodecError("CodecOperationErrorDomain", -3);
        }
        catch (Exception ex) {
            logException("Failed to config codec", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -3);
        }
    }

    @Override
    protected void feedInput() {
        // 获取输入队列可用空位索引
        int index = -256;
        try{
            // 20 000 µs timeout. Every failed attempt raises inputFailures, and 120 failures end
            // feeding with an error.
            index = codec.dequeueInputBuffer(20000);
        }
        catch (MediaCodec.CodecException ex) {
            logCodecError("Failed to dequeue input buffer (codec exception)", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -8);
        }
        catch (IllegalStateException ex) {
            logException("Failed to dequeue input buffer (wrong state)", ex);
            ++inputFailures;
        }
        catch (Exception ex) {
            logException("Failed to dequeue input buffer", ex);
            ++inputFailures;
        }

        if(index >= 0) {
            // 如果读到了队列空闲位，获取该空闲位，往里填视频数据
            ByteBuffer buffer = null;

            try {
                buffer = codec.getInputBuffer(index);
            } catch (MediaCodec.CodecException ex) {
                logCodecError("Failed to get input buffer (codec exception)", ex);
                codecError = new CodecError("CodecOperationErrorDomain", -8);
            }
            catch (Exception ex) {
                logException("Failed to get input buffer", ex);
                ++inputFailures;
            }

            if (buffer != null) {
                // Read before readSampleData and advance, so the time belongs to the sample being
                // queued.
                long timeUs = extractor.getSampleTime();
                // 提取数据
                int count = extractor.readSampleData(buffer, 0);

                // 先判断extractor有数据的话，inputEosSent为false表示还有数据可读，为true表示读到末尾
                inputEosSent = (count <= 0);
                // A non-positive count means the extractor has no more samples. The buffer is then
                // queued with length 0 and the end flag.
                count = Math.max(count, 0);

                try {
                    if (inputEosSent) {
                        // extractor中数据读完了，设置编码标志位
                        codec.queueInputBuffer(index, 0, count, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        // 输入流送完
                        codecEosSent = true;
                        log(LogLevel.detail, "Send end-of-stream to codec " + timeUs);
                    }
                    else {
                        // 有新的数据的话，填充到输入队列，输入队列有还有空闲位，可以继续填
                        codec.queueInputBuffer(index, 0, count, timeUs, 0);
                        log(LogLevel.detail, "Send to codec " + timeUs);
                    }

                    // 成功读数据
                    inputFailures = 0;
                    ++frameCount;

                    // extractor往后走，一旦对extractor进行读取数据，要立即调用此方法
                    extractor.advance();
                }
                catch (MediaCodec.CodecException ex) {
                    logCodecError("Failed to dequeue input buffer (codec exception)", ex);
                    codecError = new CodecError("CodecOperationErrorDomain", -8);
                }
                catch (Exception ex) {
                    logException("Failed to queue input buffer", ex);
                    ++inputFailures;
                }
            }
        }
        else {
            logError("Failed to dequeue input buffer");
            ++inputFailures;
        }

    }

    @Override
    protected boolean drainOutput() {
        // Dequeues one output with a 1000 µs timeout. Returns true only when a buffer was
        // consumed, no frame is pending and output has not ended, which makes the DRAIN loop try
        // again. Format or buffer-change notices and timeouts return false.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = -1;
        boolean inOK = true;

        // 获取输出buffer的对应索引
        try {
            index = codec.dequeueOutputBuffer(info, 1000);
        }
        catch (MediaCodec.CodecException ex) {
            inOK = false;
            logCodecError("Failed to dequeue output buffer (codec exception)", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -8);
        }
        catch (IllegalStateException ex) {
            inOK = false;
            logException("Failed to dequeue output buffer (wrong state)", ex);
            ++outputFailures;
        }
        catch (Exception ex) {
            inOK = false;
            logException("Failed to dequeue output buffer", ex);
            ++outputFailures;
        }

        // 如果读到buffer的索引数据，提取数据
        if(index >= 0) {
            // Samples before drainCutoffUs fall before the trim start and are released
            // undelivered. Samples carrying the end flag still go to handleOutputBuffer so that
            // outputEos gets set.
            if(info.presentationTimeUs < drainCutoffUs && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                // 解码出来的数据不是end of stream，就相当于解码出来的数据不在范围内，这段数据直接从output buffer释放掉
                try {
                    // 播放就release true，不播放就false
                    codec.releaseOutputBuffer(index, false);
                }
                catch (MediaCodec.CodecException ex) {
                    logCodecError("Failed to release output buffer (codec exception)", ex);
                    codecError = new CodecError("CodecOperationErrorDomain", -8);
                }
                catch (Exception ex) {
                    logException("Failed to release output buffer", ex);
                }
            }
            else {
                // 解码出来的数据在范围内， 正常提取数据
                if(!handleOutputBuffer(index, info)) {
                    // 如果提取失败，直接return出去了，抽到数据后面会再进来解码
                    return false;
                }
            }

            // 走到这里是可以了，往后要减一帧
            // drainCutoffUs之前的视频不播
            frameCount = Math.max(frameCount - 1, 0);
            outputFailures = 0;

            if(pendingOutput != null)
                lastOutputUs = pendingOutput.timestampUs;

            // pendingOutput有值，可以马上输出到回调里面去
            return !outputEos && pendingOutput == null;
        }
        else {
            if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                logMessage(LogLevel.detail, "Buffer pointers changed");
            }
            else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 输出格式变化
                if(outputFormatKnown) throw new RuntimeException(getLogTag() + ": format changed twice");
                logMessage(LogLevel.detail, "Output format changed " + codec.getOutputFormat().toString());
                // outputFormatKnown records that the output format was taken. A second format
                // change throws.
                outputFormat = codec.getOutputFormat();
                outputFormatKnown = true;

                // The subclass reads its sample or pixel layout here, and frames built after this
                // use it.
                onOutputFormat(outputFormat);
            }
            else if(index == MediaCodec.INFO_TRY_AGAIN_LATER && inOK) {
                ++outputFailures;
            }
            else if(inOK){
                // Any other negative code from a dequeue that did not throw ends the thread with
                // this exception.
                throw new RuntimeException(getLogTag() + ": unexpected result from dequeOutputBuffer " + index);
            }

            return index >= 0;
        }
    }

    @Override
    protected void releaseResources() {
        // The listener is dropped before anything is freed, so no further frame is delivered. A
        // held frame is released last.
        outputListener = new WeakReference<>(null);
        super.releaseResources();
        releaseExtractor();
        if(pendingOutput != null) {
            pendingOutput.release();
            pendingOutput = null;
        }
    }

    protected abstract String[] getSupportedMimeTypes();

    public boolean isCodecStarted() {
        return started;
    }

    public boolean isActive() {
        // False once the end flag was queued to the codec, the output has ended (the decoder then
        // stops and can no longer seek) or a stop was requested.
        return !codecEosSent && !outputEos && !stopRequested;
    }

    public long getLastOutputUs() {
        return lastOutputUs;
    }

    // 打开源文件
    protected void setupExtractor() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourcePath);
        }
        catch (IOException ex) {
            logError("Failed to instantiate extractor with source(" + sourcePath + ")");
            codecError = new CodecError("ExtractorErrorDomain", -1);
        }

        if(codecError == null) {
            int tracks = extractor.getTrackCount();

            // 得到支持的轨道格式
            for (int i = 0; i < tracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                // Only the first matching track is selected; later tracks of the same type are
                // ignored.
                if (isSupportedMime(format.getString(MediaFormat.KEY_MIME))) {
                    extractor.selectTrack(i);
                    inputFormat = format;
                    break;
                }
            }

            if (inputFormat == null) {
                codecError = new CodecError("ExtractorErrorDomain", -2);
            }

        }
    }

    @Override
    public void run(){

        log(LogLevel.normal, "Beginning of decode thread");

        QueuedInput input;
        // State machine: each pass runs one queued state, which queues the next. A stop request
        // outranks a seek, and a seek outranks the queue and clears it. The loop ends when release
        // sets released, the queue is empty, or the thread is interrupted.
        while(!released && !isInterrupted()) {
            // Stop is checked before each state, so a pending frame, a seek or any queued step is
            // abandoned and release runs next.
            if(stopRequested) {
                // 强制停止， 移除解码线程
                pendingInputs.clear();
                input = new QueuedInput(65534);
            }
            else if(seekTargetUs >= 0) {
                // A seek discards whichever state was queued. The seek state queues FEED itself,
                // so the interrupted step is not resumed.
                input = new QueuedInput(1, seekTargetUs);
                pendingInputs.clear();
            }
            else{
                // 出队
                input = pendingInputs.poll();
            }
            // Only the release and unknown states queue no successor. After release the loop ends
            // through released; after an unknown state it ends here.
            if(input == null) break;

            switch (input.index) {
                case 0: {
                    // 1，安装extractor
                    // 从文件源打开音视频，这里要区分视频和音频
                    log(LogLevel.normal, "State: SETUP_EXTRACTOR");
                    setupExtractor();
                    // On success the extractor moves to the sync sample at or before startUs,
                    // since decoding must begin at a sync frame. Earlier outputs are then dropped
                    // in drainOutput by drainCutoffUs.
                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                    } else {
                        // 前进到相应音视频裁剪起始点处
                        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        pendingInputs.add(new QueuedInput(65521));
                    }
                    break;
                }

                case 1: {
                    // 处理seek请求
                    long targetUs = (long) input.payload;
                    log(LogLevel.normal, "State: SEEK " + targetUs);

                    // Failure counters, end flags and the sample balance restart, so feeding
                    // resumes from the new position as on a fresh start.
                    inputFailures = 0;
                    outputFailures = 0;
                    inputEosSent = false;
                    codecEosSent = false;
                    outputStarted = false;
                    frameCount = 0;

                    // The extractor lands on the sync sample at or before the target. flush
                    // discards samples already queued or decoded, so no pre-seek output reaches
                    // the listener.
                    extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    codec.flush();

                    if (pendingOutput != null) {
                        pendingOutput.release();
                        pendingOutput = null;
                    }
                    seekTargetUs = -1;
                    lastOutputUs = targetUs;
                    pendingInputs.add(new QueuedInput(65523));
                    logWith(LogLevel.crucial, "Seek request handled " + extractor.getSampleTime());
                    Log.d("Tobin", trackName + " Seek request handled " + extractor.getSampleTime());

                    // Wakes the caller blocked in seekToTrackTime, which released seekLock by
                    // waiting.
                    synchronized (seekLock) {
                        seekLock.notify();
                    }
                    break;
                }
                case 65521: {
                    // 2，安装解码器
                    log(LogLevel.normal, "State: SETUP_CODEC");

                    // 创建解码器
                    createCodec();
                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                    } else {
                        // 配置解码器
                        configureCodec();

                        // 置位
                        resetState();
                        if (codecError != null) {
                            pendingInputs.add(new QueuedInput(65535, codecError));
                        } else {
                            pendingInputs.add(new QueuedInput(65522));
                        }
                    }
                    break;
                }
                case 65522: {
                    // 3，启动解码器
                    log(LogLevel.normal, "State: START_CODEC");

                    startCodec();
                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                    } else {
                        pendingInputs.add(new QueuedInput(65523));
                    }
                    break;
                }
                case 65523: {
                    // 4，为解码器填充输入buffer
                    log(LogLevel.normal, "State: FEED_CODEC");

                    // Set on the first FEED pass, after the codec has started. Until then
                    // seekToTrackTime returns -1.
                    started = true;
                    feedInput();
                    // 120 consecutive failed passes end decoding. The error code depends on
                    // whether the extractor had already run out of samples.
                    if (inputFailures >= 120) {
                        if (inputEosSent) {
                            logDetailed(LogLevel.normal, "Fail to send EOS, attempt=" + inputFailures);
                            codecError = new CodecError("CodecOperationErrorDomain", -6);
                        } else {
                            codecError = new CodecError("CodecOperationErrorDomain", -5);
                        }
                    }

                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                    } else if (frameCount > 0) {
                        pendingInputs.add(new QueuedInput(65524));
                    } else {
                        pendingInputs.add(new QueuedInput(65523));
                    }
                    break;
                }
                case 65524: {
                    // 5，从解码器取出输出buffer
                    log(LogLevel.normal, "State: DRAIN_CODEC, sampleBalance=" + frameCount);

                    // Drains until drainOutput reports nothing more to take for now: a frame is
                    // pending, output ended, the dequeue timed out or a format notice arrived.
                    while (drainOutput())
                    {
                    }

                    if (outputFailures >= 120) {
                        logDetailed(LogLevel.normal, "Fail to receive EOS, attempt=" + outputFailures);
                        codecError = new CodecError("CodecOperationErrorDomain", -7);
                    }

                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                    } else if (pendingOutput != null) {
                        pendingInputs.add(new QueuedInput(65526));
                    } else if (codecEosSent) {
                        pendingInputs.add(new QueuedInput(65524));
                    } else {
                        pendingInputs.add(new QueuedInput(65523));
                    }
                    break;
                }
                case 65526: {
                    // 6，把解码后的frame交给监听者
                    OutputListener consumer = outputListener.get();
                    // With no listener, or when the listener returns false, the frame stays
                    // pending.
                    if (consumer != null && consumer.onFrameReady(pendingOutput)) {
                        pendingOutput = null;
                    }

                    if (pendingOutput != null) {
                        pendingInputs.add(new QueuedInput(65526));
                        if (seekTargetUs < 0) pause(10);
                    } else {
                        // Once delivered: end of output goes to STOP_CODEC, an end flag already
                        // queued returns to DRAIN, and otherwise the thread feeds again.
                        if (outputEos) {
                            pendingInputs.add(new QueuedInput(65525));
                        } else if (codecEosSent) {
                            pendingInputs.add(new QueuedInput(65524));
                        } else {
                            pendingInputs.add(new QueuedInput(65523));
                        }
                    }
                    break;
                }
                case 65525: {
                    // 7，停止解码器
                    log(LogLevel.normal, "State: STOP_CODEC");

                    stopCodec();
                    // STOP_CODEC is followed by release, which ends the thread.
                    pendingInputs.add(new QueuedInput(65534));
                    break;
                }
                case 65535: {
                    // 8，报告错误给监听者
                    CodecError error = (CodecError)input.payload;
                    logError("State: REPORT_ERROR domain=" + error.domain + " code=" + error.code );

                    ErrorListener errorListener = listener.get();
                    if(errorListener != null) errorListener.onError(error);
                    pendingInputs.add(new QueuedInput(65534));
                    break;
                }
                case 65534: {
                    // 9，释放解码器， 停止线程
                    log(LogLevel.normal,"State: RELEASE");

                    // Frees codec, extractor and any held frame before marking the decoder
                    // released.
                    releaseResources();
                    // released ends the run loop after this pass. A seek caller still waiting is
                    // woken, since no seek state runs after this.
                    synchronized (seekLock) {
                        released = true;
                        seekLock.notify();
                    }
                    break;
                }
                default: {
                    logError("Unknown decode control state");
                    break;
                }
            }
        }

        log(LogLevel.normal,"End of decode thread");
    }

    // 启动后，自动安装extractor
    @Override
    public final void start() {
        // State 0 is queued before the thread starts, so run() finds it on its first poll.
        pendingInputs.add(new QueuedInput(0)); // 安装extractor， 解析音视频源文件
        super.start();
    }
}
