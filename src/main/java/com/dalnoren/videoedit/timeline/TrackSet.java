/*
 * Groups a project's tracks by track type and keeps, for each type, a transform format and an
 * optional output transform, and copies all three maps through an Android Parcel. Callers create
 * tracks with addTrack and fill them, adjust each type's transform from getTransform, then set
 * output transforms. writeToParcel and the Parcel constructor must keep one sequence: type count
 * with per-type track lists, then one transform per type, then one output transform per type.
 */
package com.dalnoren.videoedit.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.TrackType;

import java.util.ArrayList;
import java.util.EnumMap;

public class TrackSet implements Parcelable 
{
	/**
	 * Every type maps to a list, possibly empty; addTrack appends in call order, which is the
	 * order getTracks returns.
	 */
	protected final EnumMap<TrackType, ArrayList<Track>> tracksByType;
	
	protected final EnumMap<TrackType, MediaFormat2> transforms;
	
	/**
	 * Filled only by setOutputTransform, so getOutputTransform returns null for a type never set.
	 */
	protected final EnumMap<TrackType, MediaFormat2> outputTransforms;

	public TrackSet() 
	{
		tracksByType = new EnumMap<TrackType, ArrayList<Track>>(TrackType.class);

		transforms = new EnumMap<TrackType, MediaFormat2>(TrackType.class);

		outputTransforms = new EnumMap<TrackType, MediaFormat2>(TrackType.class);

		for (TrackType type : TrackType.values()) 
		{
			// Both constructors give every type a list, so tracksByType.size() always equals the
			// number of track types.
			tracksByType.put(type, new ArrayList<Track>());
			// Transforms start as fresh formats, so getTransform never returns null after this
			// constructor.
			transforms.put(type, new MediaFormat2());
		}
	}

	public long getMaxEnd() 
	{
		long duration = 0;
		for (TrackType type : TrackType.values()) 
		{
			ArrayList<Track> typedTracks = tracksByType.get(type);

			if (typedTracks == null) 
			{
				continue;
			}

			for (Track track : typedTracks) 
			{
				// The result is the largest format duration over all tracks; with no tracks it
				// stays 0.
				duration = Math.max(duration, track.getFormat().getDuration());
			}
		}
		return duration;
	}

	public Track addTrack(TrackType type) 
	{
		Track track = new Track(type);
		tracksByType.get(type).add(track);
		return track;
	}

	public void setOutputTransform(MediaFormat2 transform, TrackType outputType) 
	{
		outputTransforms.put( outputType, transform);
	}

	public MediaFormat2 getTransform(TrackType type) 
	{
		return transforms.get(type);
	}

	public MediaFormat2 getOutputTransform(TrackType type) 
	{
		return outputTransforms.get(type);
	}

	public Track[] getTracks(TrackType type) 
	{
		// Returns a new array, so changing it does not change the set; both constructors fill
		// every type, so the null branch is not reached.
		return tracksByType.get(type) != null ? tracksByType.get( type).toArray(new Track[0]) : null;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public TrackSet(Parcel source) 
	{
		tracksByType = new EnumMap<TrackType, ArrayList<Track>>(TrackType.class);

		transforms = new EnumMap<TrackType, MediaFormat2>(TrackType.class);

		outputTransforms = new EnumMap<TrackType, MediaFormat2>(TrackType.class);

		for (TrackType type : TrackType.values()) 
		{
			tracksByType.put(type, new ArrayList<Track>());
		}
		int numberOfTypes = source.readInt();
		for (int i = 0; i < numberOfTypes; i++) 
		{
			// Each list is preceded by its type name, and valueOf throws if that name is no longer
			// a TrackType constant.
			TrackType type = TrackType.valueOf(source.readString());
			tracksByType.get(type).addAll(source.createTypedArrayList(Track.CREATOR));
		}

		for (int i = 0; i < TrackType.values().length; i++) 
		{
			// Reads exactly one transform per type, matching the writer's second loop.
			transforms.put(TrackType.valueOf(source.readString()), source.readParcelable(MediaFormat2.class.getClassLoader()));
		}

		for (int i = 0; i < TrackType.values().length; i++) 
		{
			outputTransforms.put(TrackType.valueOf(source.readString()), source.readParcelable(MediaFormat2.class.getClassLoader()));
		}
	}

	public static final Parcelable.Creator<TrackSet> CREATOR = new Parcelable.Creator<TrackSet>() 
	{

		public TrackSet[] newArray(int size) 
		{
			return new TrackSet[size];
		}

		public TrackSet createFromParcel(Parcel source) 
		{
			return new TrackSet(source);
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(tracksByType.size());
		for (TrackType type : TrackType.values()) 
		{
			ArrayList<Track> typedTracks = tracksByType.get(type);
			if (typedTracks != null) {
				dest.writeString(type.toString());
				dest.writeTypedList(typedTracks);
			}
		}
		for (TrackType type : TrackType.values()) 
		{
			dest.writeString(type.toString());
			dest.writeParcelable(transforms.get(type), flags);
		}
		for (TrackType type : TrackType.values()) 
		{
			dest.writeString(type.toString());
			// Types never passed to setOutputTransform are written as null entries.
			dest.writeParcelable(outputTransforms.get(type), flags);
		}
	}

}
