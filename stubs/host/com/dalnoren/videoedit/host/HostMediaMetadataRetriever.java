// Stands in for android.media.MediaMetadataRetriever on real MP4 files (Robolectric's own answers
// only what a test registered): duration (ms), video width and height from Mp4File, and a frame at
// any time (all getFrameAtTime variants) as a plain bitmap of the video's size. The platform's setDataSource(path) and
// setDataSource(context, file uri) open the file and come here through its descriptor, as Glide does.
package com.dalnoren.videoedit.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever {
    private Mp4File mp4;

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            channel.position(offset);
            mp4 = new Mp4File(null, channel);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        Mp4File.Track video = mp4 == null ? null : mp4.track("video/");
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return mp4 == null ? null : String.valueOf(mp4.durationUs() / 1000);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.height);
            default:
                return null;
        }
    }

    /** Every getFrameAtTime variant comes here. */
    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) {
        Mp4File.Track video = mp4 == null ? null : mp4.track("video/");
        if (video == null)
            return null;
        Bitmap frame = Bitmap.createBitmap(video.width, video.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
