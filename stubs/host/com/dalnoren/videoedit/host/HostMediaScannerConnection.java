// Stands in for android.media.MediaScannerConnection.scanFile: Robolectric's shadow records the
// paths (HostMediaStore lists them from then on); as the device's scanner does, each path is then
// reported to the listener with its content Uri in the media store, or null when it is no video.
package com.dalnoren.videoedit.host;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;

@Implements(MediaScannerConnection.class)
public class HostMediaScannerConnection extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback == null || paths == null)
            return;
        for (String path : paths) {
            File file = new File(path);
            boolean video;
            try {
                video = new Mp4File(file).track("video/") != null;
            } catch (IOException e) {
                video = false;
            }
            callback.onScanCompleted(path, video ? ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, HostMediaStore.idOf(file)) : null);
        }
    }
}
