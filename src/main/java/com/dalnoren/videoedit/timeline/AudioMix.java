/*
 * Holds per-track volume envelopes keyed by envelope name, and passes them through an Android
 * Parcel as a count followed by name and envelope pairs.
 */
package com.dalnoren.videoedit.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.processing.audio.VolumeEnvelope;

import java.util.HashMap;
import java.util.Map;

/**
 * the mix of audio tracks
 */
public class AudioMix implements Parcelable {

  private HashMap<String, VolumeEnvelope> tracks;

  public AudioMix() {
    tracks = new HashMap<>();
  }

  /**
   * Reads the count, then that many name and envelope pairs, in the order writeToParcel wrote
   * them.
   */
  public AudioMix(Parcel in) {
    final int size = in.readInt();
    tracks = new HashMap<>(size);
    for (int i = 0; i < size; i++) {
      tracks.put(in.readString(), in.readParcelable(VolumeEnvelope.class.getClassLoader()));
    }
  }

  public VolumeEnvelope getTrack(String name) {
    return tracks.get(name);
  }

  public void addTrack(VolumeEnvelope track) {
    // The key is the envelope's own name, so adding a second envelope with the same name replaces
    // the first.
    tracks.put(track.name, track);
  }

  public static final Creator<AudioMix> CREATOR = new Creator<AudioMix>() {
    @Override
    public AudioMix createFromParcel(Parcel source) {
      return new AudioMix(source);
    }

    @Override
    public AudioMix[] newArray(int size) {
      return new AudioMix[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(tracks.size());
    for (Map.Entry<String, VolumeEnvelope> entry : tracks.entrySet()) {
      dest.writeString(entry.getKey());
      dest.writeParcelable(entry.getValue(), flags);
    }
  }
}
