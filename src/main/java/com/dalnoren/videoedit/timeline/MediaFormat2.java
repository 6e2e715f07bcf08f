/*
 * Stores media format properties as boxed values in an EnumMap keyed by FormatKey. Typed getters
 * return -1 when a key is absent or holds another box type. fitTo merges one format into a running
 * output format, so a single format can describe several inputs. Parcelling writes the entry
 * count, then each key name with its value.
 */
package com.dalnoren.videoedit.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.TrackType;

import java.util.EnumMap;
import java.util.Map;

public class MediaFormat2 implements Parcelable {
    /**
     * Each value is an Integer, Long, Double or String, depending on which put method stored it.
     * Getters check the exact box type, so a value stored with putLong reads as -1 through getInt.
     */
    protected final EnumMap<FormatKey, Object> values;

    public MediaFormat2(){
        values = new EnumMap<>(FormatKey.class);
    }

    public MediaFormat2(MediaFormat2 original) {
        values = new EnumMap<>(FormatKey.class);
        // Entries are copied into a new map, so later puts on either format leave the other
        // unchanged. The values are immutable boxes or Strings.
        for (Map.Entry<FormatKey, Object> entry : original.values.entrySet())
            values.put(entry.getKey(), entry.getValue());
    }

    public MediaFormat2(Parcel in) {
        int size = in.readInt();
        values = new EnumMap<>(FormatKey.class);
        for (int idx = 0; idx < size; ++idx) {
            // Key names go through valueOf, so a name that is not a FormatKey constant throws
            // here.
            values.put(FormatKey.valueOf(in.readString()), in.readValue(Object.class.getClassLoader()));
        }
    }

    public static final Creator<MediaFormat2> CREATOR = new Creator<MediaFormat2>() {
        @Override
        public MediaFormat2 createFromParcel(Parcel in) {
            return new MediaFormat2(in);
        }

        @Override
        public MediaFormat2[] newArray(int size) {
            return new MediaFormat2[size];
        }
    };

    public void setMime(String mime) {
        putString(FormatKey.MIME, mime);
    }

    public final boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPixelWidth() {
        return getInt(FormatKey.PIXEL_WIDTH);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return  true;
        if (getClass() != obj.getClass())
            return false;

        final MediaFormat2 other = (MediaFormat2)obj;
        // Only this map's keys are walked, so a format equals any other format that holds at least
        // the same entries with equal values.
        for (Map.Entry<FormatKey, Object> entry : values.entrySet()) {
            if (!other.values.containsKey(entry.getKey()))
                return false;

            if (!entry.getValue().equals(other.values.get(entry.getKey())))
                return false;
        }

        return true;
    }

    public int getPixelHeight() {
        return getInt(FormatKey.PIXEL_HEIGHT);
    }


    public enum FormatKey {
        MIME, DURATION, SAMPLE_PERIOD, PIXEL_WIDTH, PIXEL_HEIGHT,
        AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT,
    }

    public final int getInt(FormatKey key) {
        // Stays -1 when the key is missing or the value is not an Integer.
        int output = -1;
        Object value = values.get(key);
        if (value == null)
            output = -1;
        else if (value instanceof Integer) {
            Integer number = (Integer) value;
            output = number;
        }
        return output;
    }

    public final long getLong(FormatKey key) {
        long output;
        Object value = values.get(key);
        if (value == null)
            output = -1;
        else if (value instanceof Long) {
            Long number = (Long)value;
            output = number;
        } else output = -1;
        return output;
    }

    public final double getDouble(FormatKey key) {
        double output;
        Object value = values.get(key);
        if (value == null)
            output = -1;
        else if (value instanceof Double) {
            Double number = (Double)value;
            output = number;
        } else output = -1;
        return output;
    }

    public final void putInt(FormatKey key, int value) {
        values.put(key, value);
    }

    public final void putLong(FormatKey key, long value) {
        values.put(key, value);
    }

    public final void putDouble(FormatKey key, double value) {
        values.put(key, value);
    }

    public final void putString(FormatKey key, String value) {
        values.put(key, value);
    }

    /**
     * Widens output so it covers this format. An empty output copies this format's values
     * directly. Otherwise video keeps the larger pixel area: an output of 1280x720 (921600 pixels)
     * meeting 1920x1080 (2073600) becomes 1920x1080.
     */
    public void fitTo(MediaFormat2 output, TrackType trackType) {
        switch (trackType) {
            case VIDEO:
                // isEmpty means no key at all. An output holding only a duration takes the else
                // branch, where its missing entries read as -1 and any real value beats them.
                if (output.isEmpty()) {
                    output.setPixelWidth(getPixelWidth());
                    output.setPixelHeight(getPixelHeight());
                    output.setSamplePeriod(getSamplePeriod());
                } else {
                    if ((getPixelWidth() * getPixelHeight()) > (output.getPixelWidth() * output.getPixelHeight())) {
                        output.setPixelWidth(getPixelWidth());
                        output.setPixelHeight(getPixelHeight());
                    }
                    // Keeping the larger sample period keeps the lower frame rate: periods of
                    // 33334 and 16667 leave 33334, about 30 fps.
                    if (getSamplePeriod() > output.getSamplePeriod())
                        output.setSamplePeriod(getSamplePeriod());
                }
                break;
            case AUDIO:
                if (output.isEmpty()) {
                    output.setSampleRate(getSampleRate());
                    output.setChannelCount(getChannelCount());
                    output.setSamplePeriod(getSamplePeriod());
                } else {
                    // More channels wins outright. With equal channel counts, the higher sample
                    // rate wins. Rate, channel count and period are always copied together, so
                    // they come from a single input.
                    if (getChannelCount() > output.getChannelCount()) {
                        output.setSampleRate(getSampleRate());
                        output.setChannelCount(getChannelCount());
                        output.setSamplePeriod(getSamplePeriod());
                    } else if (getChannelCount() == output.getChannelCount()) {
                        if (getSampleRate() > output.getSampleRate()) {
                            output.setSampleRate(getSampleRate());
                            output.setChannelCount(getChannelCount());
                            output.setSamplePeriod(getSamplePeriod());
                        }
                    }
                }
                break;
        }
    }

    public double getSamplePeriod() {
        return getDouble(FormatKey.SAMPLE_PERIOD);
    }


    public void setSamplePeriod(double samplePeriodUs) {
        putDouble(FormatKey.SAMPLE_PERIOD, samplePeriodUs);
    }

    public void setPixelWidth(int pixelWidth) {
        putInt(FormatKey.PIXEL_WIDTH, pixelWidth);
    }

    public void setDuration(long durationUs) {
        putLong(FormatKey.DURATION, durationUs);
    }

    public void setSampleRate(int sampleRate) {
        putInt(FormatKey.AUDIO_SAMPLE_RATE, sampleRate);
    }

    public int getSampleRate() {
        return getInt(FormatKey.AUDIO_SAMPLE_RATE);
    }

    public int getFrameRate() {
        int output;
        double samplePeriod = getSamplePeriod();
        // Rounds one second in microseconds over the period: 1000000 / 33334 rounds to 30. A
        // missing or non-positive period gives -1.
        if (samplePeriod > 0)
            output = (int)Math.round(1000000.0 / samplePeriod);
        else output = -1;
        return output;
    }

    public void setChannelCount(int channelCount) {
        putInt(FormatKey.AUDIO_CHANNEL_COUNT, channelCount);
    }

    public int getChannelCount() {
        return getInt(FormatKey.AUDIO_CHANNEL_COUNT);
    }

    public void setPixelHeight(int pixelHeight) {
        putInt(FormatKey.PIXEL_HEIGHT, pixelHeight);
    }

    public long getDuration() {
        return getLong(FormatKey.DURATION);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(values.size());
        for (Map.Entry<FormatKey, Object> entry : values.entrySet()) {
            dest.writeString(entry.getKey().toString());
            dest.writeValue(entry.getValue());
        }
    }
}
