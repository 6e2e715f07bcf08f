// Installs the stand-ins for the device's media framework that need code rather than a
// robolectric.properties "shadows=" entry: the codec list (an H.264 and an AAC decoder and
// encoder, which HostMediaCodec runs) and the media store provider (HostMediaStore, authority
// "media"). Tests call MediaHost.install() before using media; AppStart calls it before launch.
package com.dalnoren.videoedit.host;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class MediaHost {
    private MediaHost() {
    }

    public static void install() {
        for (boolean encoder : new boolean[]{false, true}) {
            String role = encoder ? "encoder" : "decoder";
            ShadowMediaCodecList.addCodec(codec("host.avc." + role, MediaFormat.MIMETYPE_VIDEO_AVC, encoder));
            ShadowMediaCodecList.addCodec(codec("host.aac." + role, MediaFormat.MIMETYPE_AUDIO_AAC, encoder));
        }
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    private static MediaCodecInfo codec(String name, String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder);
        if (mime.startsWith("video/")) {
            CodecProfileLevel high = new CodecProfileLevel();
            high.profile = CodecProfileLevel.AVCProfileHigh;
            high.level = CodecProfileLevel.AVCLevel51;
            caps.setProfileLevels(new CodecProfileLevel[]{high});
            caps.setColorFormats(encoder
                    ? new int[]{CodecCapabilities.COLOR_FormatSurface, CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar}
                    : new int[]{CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build();
    }
}
