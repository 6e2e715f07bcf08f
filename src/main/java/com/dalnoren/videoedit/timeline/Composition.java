/*
 * Bundles a track set, a video timeline and an audio mix into one Parcelable value, written and
 * read in the order media, video, audio.
 */
package com.dalnoren.videoedit.timeline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media, video and audio parts of a composition
 */
public class Composition implements Parcelable {

  public final TrackSet media;
  public final Timeline video;
  public final AudioMix audio;

  /**
   * Reads the three parts in the same order writeToParcel writes them; changing the order on one
   * side alone misaligns the other.
   */
  public Composition(Parcel in) {
    media = in.readParcelable(TrackSet.class.getClassLoader());
    video = in.readParcelable(Timeline.class.getClassLoader());
    audio = in.readParcelable(AudioMix.class.getClassLoader());
  }

  public Composition(TrackSet media, Timeline video, AudioMix audio) {
    // Parts are checked in the order media, video, audio, so only the first null one is reported.
    if (media == null) {
      throw new IllegalArgumentException("Media Composition is null");
    } else if (video == null) {
      throw new IllegalArgumentException("Video Composition is null");
    } else if (audio == null) {
      throw new IllegalArgumentException("Audio mix is null");
    }
    this.media = media;
    this.video = video;
    this.audio = audio;
  }

  public static final Creator<Composition> CREATOR = new Creator<Composition>() {
    @Override
    public Composition createFromParcel(Parcel source) {
      return new Composition(source);
    }

    @Override
    public Composition[] newArray(int size) {
      return new Composition[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(media, flags);
    dest.writeParcelable(video, flags);
    dest.writeParcelable(audio, flags);
  }
}
