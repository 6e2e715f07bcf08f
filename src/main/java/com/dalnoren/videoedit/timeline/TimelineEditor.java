package com.dalnoren.videoedit.timeline;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.common.processing.audio.VolumeEnvelope;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;
import com.dalnoren.videoedit.common.processing.effect.EffectClip.EffectType;
import com.dalnoren.videoedit.common.processing.effect.Rgba;
import com.dalnoren.videoedit.effect.model.Brightness;
import com.dalnoren.videoedit.effect.model.Contrast;
import com.dalnoren.videoedit.effect.model.Disparity;
import com.dalnoren.videoedit.effect.model.Saturation;
import com.dalnoren.videoedit.effect.model.Sharpness;
import com.dalnoren.videoedit.effect.model.VignetteEffect;
import com.dalnoren.videoedit.effect.model.WhiteBalanceEffect;
import com.dalnoren.videoedit.timeline2.Retime;
import com.dalnoren.videoedit.timeline2.TimeRange;
import com.dalnoren.videoedit.timeline2.TimestampComparator;
import com.dalnoren.videoedit.timeline2.TrimRange;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps video and audio clips in two lists paired by index: the video clip at index i goes with
 * the audio clip at index i. Edits that move clips (speed, trim, remove, duplicate) refuse to run
 * unless both lists have the same size.
 */
public class TimelineEditor {
	private TimestampComparator timeComparator;
	private ArrayList<Clip> videoClips;
	private ArrayList<Clip> audioClips;
	private ArrayList<Clip> overlayAudioClips;
	private Timeline effects;
	
	public TimelineEditor(){
		timeComparator = new TimestampComparator();
		videoClips = new ArrayList<Clip>();
		audioClips = new ArrayList<Clip>();
		overlayAudioClips = new ArrayList<Clip>();
		effects = new Timeline();
	}
	
	public Composition buildProject(){
		TrackSet trackSet = new TrackSet();
		
		// With two or more clips, clips at even indexes go on the first video track and clips at
		// odd indexes on the second. For example, clips 0, 1, 2 land on tracks A, B, A.
		if(videoClips.size() > 1){
			// alternate the clips between two video tracks 
			Track firstVideoTrack = trackSet.addTrack(TrackType.VIDEO);
			Track secondVideoTrack = trackSet.addTrack(TrackType.VIDEO);
			boolean useFirst = true;
			for(Clip clip : videoClips){
				if(useFirst)
					firstVideoTrack.addClip(clip);
				else
					secondVideoTrack.addClip(clip);
				useFirst = !useFirst;
			}
		} else {
			Track videoTrack = trackSet.addTrack(TrackType.VIDEO);
			for(Clip clip : videoClips)
				videoTrack.addClip(clip);
		}
		
		// The main audio track is always created, even with no audio clips, because its id keys
		// the main volume envelope below.
		Track audioTrack = trackSet.addTrack(TrackType.AUDIO);
		for(Clip clip : audioClips)
			audioTrack.addClip(clip);
		
		Track overlayAudioTrack = null;
		// The overlay audio track exists only when there are overlay clips, so overlayAudioTrack
		// stays null otherwise.
		if(overlayAudioClips.size() > 0){
			overlayAudioTrack = trackSet.addTrack(TrackType.AUDIO);
			for(Clip clip : overlayAudioClips)
				overlayAudioTrack.addClip(clip);
		}
		
		// combine each track's format with the transform of its type 
		// and extend the transform to the longest track 
		for(TrackType type : TrackType.values()){
			Track[] tracks = trackSet.getTracks(type);
			MediaFormat2 transform = trackSet.getTransform(type);
			for(Track track : tracks){
				track.getFormat().fitTo(transform, type);
				// The transform's duration grows to the longest track of that type and never
				// shrinks here.
				if(track.getFormat().getDuration() > transform.getDuration())
					transform.setDuration(track.getFormat().getDuration());
			}
		}
		
		// the video output is half the width and height of the video transform 
		MediaFormat2 videoTransform = trackSet.getTransform(TrackType.VIDEO);
		MediaFormat2 outputTransform = new MediaFormat2(videoTransform);
		// Integer division truncates. 3840x1080 gives 1920x540, and an odd height of 1081 gives
		// 540.
		outputTransform.setPixelWidth(videoTransform.getPixelWidth() / 2);
		outputTransform.setPixelHeight(videoTransform.getPixelHeight() / 2);
		trackSet.setOutputTransform(outputTransform, TrackType.VIDEO);
		
		AudioMix audioMix = new AudioMix();
		// The main envelope is always added to the mix. Without overlay audio it has no points.
		VolumeEnvelope mainEnvelope = new VolumeEnvelope(audioTrack.uniqueId);
		if(overlayAudioTrack != null){
			// the main audio is lowered by the volume of the overlaying audio 
			VolumeEnvelope overlayEnvelope = new VolumeEnvelope(overlayAudioTrack.uniqueId);
			for(Clip clip : overlayAudioClips){
				long startTime = clip.getStart();
				overlayEnvelope.setVolumeAt(startTime, clip.getVolume());
				// The two volumes sum to 1 at each overlay start. An overlay volume of 0.7 leaves
				// the main audio at 0.3.
				mainEnvelope.setVolumeAt(startTime, 1.0f - clip.getVolume());
			}
			// The end point is taken from the last clip by list position. From that time the
			// overlay is silenced and the main audio returns to full volume.
			long endTime = overlayAudioClips.get(overlayAudioClips.size() - 1).getEnd();
			overlayEnvelope.setVolumeAt(endTime, 0.0f);
			mainEnvelope.setVolumeAt(endTime, 1.0f);
			audioMix.addTrack(overlayEnvelope);
		}
		audioMix.addTrack(mainEnvelope);
		return new Composition(trackSet, effects, audioMix);
	}
	
	/**
	 * The index counts video clips only. Out of range returns null.
	 */
	public Clip getClip(int clipIndex){
		if(clipIndex >= 0 && clipIndex < videoClips.size()){
			return videoClips.get(clipIndex);
		} else
			return null;
	}
	
	/**
	 * The clip lists are set to null, so any later call that reads them throws
	 * NullPointerException. The effects timeline is emptied but kept.
	 */
	public void release(){
		videoClips.clear();
		videoClips = null;
		audioClips.clear();
		audioClips = null;
		overlayAudioClips.clear();
		overlayAudioClips = null;
		effects.clear();
	}
	
	public long getDuration(){
		if(videoClips.size() == 0)
			return 0;
		
		ArrayList<Clip> tempClips = new ArrayList<Clip>(videoClips);

		// This relies on videoClips being sorted by time, so the last element has the latest end.
		// With no video clips the duration is 0, and audio clips never extend it.
		return tempClips.get(tempClips.size() - 1).getEnd();
	}
	
	/**
	 * Appends the file at the current end of the video clips. Returns false if the file is missing
	 * or MediaSource cannot be built. A file with only audio adds only an audio clip, which leaves
	 * the paired lists unequal in size.
	 */
	public boolean addMedia(String filename){
		// build data structures. 
		// first load the file 
		File mediaFile = new File(filename);
		if(!mediaFile.exists())
			return false;
		
		MediaSource newSource;
		try{
			newSource = new MediaSource(filename);
		}catch(Exception e){
			return false;
		}
		if(newSource == null)
			return false;
		
		// Read before either clip is added, so the video and audio clips of one file share the
		// same start.
		long add_time = getDuration();

		if(newSource.hasTrack(TrackType.VIDEO)){
			videoClips.add(new Clip(newSource, TrackType.VIDEO, add_time));
			// Sorting keeps the order getDuration and the index-based editors depend on.
			Collections.sort(videoClips, timeComparator);	
		}
		if(newSource.hasTrack(TrackType.AUDIO)){
			audioClips.add(new Clip(newSource, TrackType.AUDIO, add_time));
			Collections.sort(audioClips, timeComparator);
		}
		// Moves the effects timeline position to the new end after the clips change.
		effects.setPosition(getDuration());

		return true; 
	}
	
	public Timeline getEffects(){
		return effects;
	}
	
	/**
	 * Changes the speed of the paired video and audio clips at clipIndex. Later clips then follow
	 * it without gaps, and effects are retimed around the clip's old timeline range.
	 */
	public boolean setClipSpeed(int clipIndex, float newSpeed){
		// check for valid clip 
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;
		// Audio clips are looked up by the video index, so unequal lists would pair the wrong
		// clips.
		if(videoClips.size() != audioClips.size())
			return false;
		
		// get audio and visual data 
		Clip videoClip = videoClips.get(clipIndex);
		Clip audioClip = audioClips.get(clipIndex);

		// retime for current situation 
		Retime beforeRetime = new Retime(videoClip.getTiming());
		TimeRange timelineRangeBefore = beforeRetime.getTimelineRange();

		// apply new speed 
		videoClip.setSpeed(newSpeed);
		audioClip.setSpeed(newSpeed);

		// retime for new situation 
		Retime afterRetime = new Retime(videoClip.getTiming());
		TimeRange timelineRangeAfter = afterRetime.getTimelineRange();

		// adjust the start time of all subsequent clips 
		long currentTime = timelineRangeAfter.getEnd();
		// Each later clip starts where the previous one ends. If the changed clip now ends at 5s
		// and the next clip is 4s long, the next clip moves to 5..9s and the one after starts at
		// 9s.
		for(int i = clipIndex + 1; i < videoClips.size(); ++i){
			videoClips.get(i).setOffset(currentTime);
			audioClips.get(i).setOffset(currentTime);

			currentTime = videoClips.get(i).getEnd();
		}
		
		// adjust the end time of all subsequent and overlaying effects 
		EffectClip[] itemsToSort = effects.getSortedItems();

		// shift all un-affected clips forward by the duration 
		// of the shift clip. that is corrected if they cross 
		// that time
		long shiftDiff = timelineRangeAfter.getEnd() - timelineRangeBefore.getEnd();

		// shiftDiff is the new end minus the old end, so it is negative when the clip got shorter.
		// Effects that overlap the old range are handled by case. Effects starting at or after the
		// old end move by shiftDiff. All other effects are left alone.
		for(EffectClip clip : itemsToSort){
			if(clip.getRange().overlaps(timelineRangeBefore))
			{
				if(clip.visual)
				{
					// collapse this region 
			        clip.setDuration( clip.getDuration() + shiftDiff);
				}
			    else if(clip.getStart() < timelineRangeBefore.getStart() && clip.getEnd() > timelineRangeBefore.getEnd())
			    {
			        // collapse this region 
			        clip.setDuration( clip.getDuration() + shiftDiff );
			    }
			    else if(clip.getStart() < timelineRangeBefore.getStart())
			    {
					// clip starts before affected clip and ends inside it
					// clamp end 
			        clip.setEndLocked(afterRetime.sourceToTimeline(beforeRetime.timelineToSource(clip.getEnd())), false);
			    }
			    else if(clip.getEnd() > timelineRangeBefore.getEnd())
			    {
					// start inside affected clip and ends after it 
					// leave start, and collapse region by end diff
			        clip.setStartLocked(afterRetime.sourceToTimeline(beforeRetime.timelineToSource(clip.getStart())), false);
			        clip.setDuration( clip.getDuration() + shiftDiff);
			    }
			    else
			    {
					// is inside the speed effect we just changed 
			        long sourceEndTime = beforeRetime.timelineToSource(clip.getEnd());
			        // Both ends go through source time, so an effect inside the clip keeps the
			        // same source frames at the new speed.
			        clip.setRange(afterRetime.sourceToTimeline(beforeRetime.timelineToSource(clip.getStart())), afterRetime.sourceToTimeline(sourceEndTime) );
			    }
			}
		    else if(clip.getStart() >= timelineRangeBefore.getEnd())
		    {
		        // Only reached for effects that do not overlap the old range.
		        clip.setStartLocked( clip.getStart() + shiftDiff, true);
		    }
		}
	
		// now that all items have been updated, sort and put into timeline 
	    effects.setPosition( getDuration());
		return true;
	}
	
	/**
	 * The effect setters below share one pattern. An effect of that kind found at the clip's start
	 * time is updated; otherwise a new one is added spanning the clip. An effect found this way
	 * may reach past this clip, and the update then applies over its whole range.
	 */
	public boolean setWhiteBalance(int clipIndex, float newBalance){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);
		
		// Input -1..1 is rescaled onto 2000..8000.
		float whiteBalance = MathUtils.rescale(newBalance, -1.0f, 1.0f, 2000.0f, 8000.0f);

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.WHITE_BALANCE);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((WhiteBalanceEffect)itemsOverlap[0]).setTemperature(whiteBalance);
			return true;
		}
		
		// otherwise create effect for this clip 
		WhiteBalanceEffect whiteBalanceEffect = new WhiteBalanceEffect(clip.getStart(), clip.getEnd(), whiteBalance);
		return effects.addItem(whiteBalanceEffect);
	}
	
	public boolean setContrast(int clipIndex, float newContrast){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		// Input -1..1 is rescaled onto -0.5..0.5.
		float contrast = MathUtils.rescale(newContrast, -1.0f, 1.0f, -0.5f, 0.5f);

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.CONTRAST);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((Contrast)itemsOverlap[0]).setAmount(contrast);
			return true;
		}

		// otherwise create effect for this clip 
		Contrast contrastEffect = new Contrast(clip.getStart(), clip.getEnd(), contrast);
		return effects.addItem(contrastEffect);
	}
	
	public boolean setBrightness(int clipIndex, float newBrightness){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		// Input -1..1 is rescaled onto -0.3..0.3.
		float brightness = MathUtils.rescale(newBrightness, -1.0f, 1.0f, -0.3f, 0.3f);

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.BRIGHTNESS);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((Brightness)itemsOverlap[0]).setAmount(brightness);
			return true;
		}
		
		// otherwise create effect for this clip 
		Brightness brightnessEffect = new Brightness(clip.getStart(), clip.getEnd(), brightness);
		return effects.addItem(brightnessEffect);
	}
	
	public boolean setSaturation(int clipIndex, float newSaturation){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		// The input and output ranges are both -1..1.
		float saturation = MathUtils.rescale(newSaturation, -1.0f, 1.0f, -1.0f, 1.0f);

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.SATURATION);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((Saturation)itemsOverlap[0]).setAmount(saturation);
			return true;
		}

		// otherwise create effect for this clip 
		Saturation saturationEffect = new Saturation(clip.getStart(), clip.getEnd(), saturation);
		return effects.addItem(saturationEffect);
	}
	
	public boolean setSharpness(int clipIndex, float newSharpness){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		// Input -1..1 is rescaled onto -0.5..0.5.
		float sharpness = MathUtils.rescale(newSharpness, -1.0f, 1.0f, -0.5f, 0.5f);

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.SHARPNESS);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((Sharpness)itemsOverlap[0]).setAmount(sharpness);
			return true;
		}

		// otherwise create effect for this clip 
		Sharpness sharpnessEffect = new Sharpness(clip.getStart(), clip.getEnd(), sharpness);
		return effects.addItem(sharpnessEffect);
	}
	
	public boolean setVignette(int clipIndex, float newVignette){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		// Strength is the clamped magnitude, and the sign picks the color. -0.4 gives strength 0.4
		// in black, and 3.0 gives strength 1.0 in white.
		float vignette = Math.abs(MathUtils.clamp(newVignette, -1.0f, 1.0f));

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.VIGNETTE);

		// positive values are white, negative values are black vignette 
		Rgba color;
		// Zero counts as black and gives strength 0.
		if(newVignette > 0){
			color = Rgba.white();
		} else {
			color = Rgba.black();
		}
		
		// An existing vignette gets both its color and its strength overwritten.
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((VignetteEffect)itemsOverlap[0]).setColor(color);
			((VignetteEffect)itemsOverlap[0]).setStrength(vignette);
			return true;
		}

		// otherwise create effect for this clip 
		VignetteEffect vignetteEffect = new VignetteEffect(clip.getStart(), clip.getEnd(), color, vignette);
		return effects.addItem(vignetteEffect);
	}
	
	public boolean setDisparity(int clipIndex, float newHorizontal, float newVertical){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		// set horizontal and vertical 
		float disparityH = MathUtils.rescale(newHorizontal, -1.0f, 1.0f, -0.05f, 0.05f);
		float disparityV = MathUtils.rescale(newVertical, -1.0f, 1.0f, -0.05f, 0.05f);
		
		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.DISPARITY);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((Disparity)itemsOverlap[0]).setHorizontalOffset(disparityH);
			((Disparity)itemsOverlap[0]).setVerticalOffset(disparityV);
			return true;
		}

		// otherwise create effect for this clip 
		Disparity disparityEffect = new Disparity(clip.getStart(), clip.getEnd(), disparityH, disparityV);
		return effects.addItem(disparityEffect);
	}
	
	public boolean setHorizontalDisparity(int clipIndex, float newHorizontal){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		float disparity = MathUtils.rescale(newHorizontal, -1.0f, 1.0f, -0.05f, 0.05f);

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.DISPARITY);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((Disparity)itemsOverlap[0]).setHorizontalOffset(disparity);
			return true;
		}

		// otherwise create effect for this clip 
		Disparity disparityEffect = new Disparity(clip.getStart(), clip.getEnd(), disparity, 0.0f);
		return effects.addItem(disparityEffect);
	}
	
	public boolean setVerticalDisparity(int clipIndex, float newVertical){
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;

		// get the associated video clip 
		Clip clip = videoClips.get(clipIndex);

		float disparity = MathUtils.rescale(newVertical, -1.0f, 1.0f, -0.05f, 0.05f);

		// check for existing effect 
		EffectClip[] itemsOverlap = effects.itemsOfKind(clip.getStart(), EffectType.DISPARITY);
		if(itemsOverlap.length > 0){
			// update it with the new effect 
			((Disparity)itemsOverlap[0]).setVerticalOffset(disparity);
			return true;
		}

		// otherwise create effect for this clip 
		Disparity disparityEffect = new Disparity(clip.getStart(), clip.getEnd(), 0.0f, disparity);
		return effects.addItem(disparityEffect);
	}

	/**
	 * Trims the paired video and audio clips at clipIndex to the given offsets. Later clips then
	 * close the gap or move back, and effects are clipped to the source that remains.
	 */
	public boolean trimClip(int clipIndex, long newStartOffset, long newEndOffset){
		// check for valid clip 
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;
		if(videoClips.size() != audioClips.size())
			return false;
		
		// get audio and visual data 
		Clip videoClip = videoClips.get(clipIndex);
		Clip audioClip = audioClips.get(clipIndex);

		// retime for current situation 
		Retime beforeRetime = new Retime(videoClip.getTiming());
		TimeRange timelineRangeBefore = beforeRetime.getTimelineRange();
		// This holds the end of the old timeline range, not its length.
		long timelineEndBefore = timelineRangeBefore.getEnd();  

		// apply new trim
		videoClip.reset();
		videoClip.setEndOffset(newEndOffset);
		videoClip.setStartOffset(newStartOffset);
		audioClip.reset();
		audioClip.setEndOffset(newEndOffset);
		audioClip.setStartOffset(newStartOffset);

		// retime for new situation 
		Retime afterRetime = new Retime(videoClip.getTiming());
		TimeRange timelineRangeAfter = afterRetime.getTimelineRange();

		// adjust the start time of all subsequent clips 
		long currentTime = timelineRangeAfter.getEnd();
		for(int i = clipIndex + 1; i < videoClips.size(); ++i){
			videoClips.get(i).setOffset(currentTime);
			audioClips.get(i).setOffset(currentTime);

			currentTime = videoClips.get(i).getEnd();
		}
		
		// adjust the end time of all subsequent and overlaying effects 
		EffectClip[] itemsToSort = effects.getSortedItems();

		// shift all un-affected clips forward by the duration 
		// of the shift clip. that is corrected if they cross 
		// that time
	    long shiftDiff = timelineRangeAfter.getEnd() - timelineEndBefore;

		// For each overlapping effect, the part of its source span that survives the new trim is
		// kept. When no source survives, a partial effect is cut back to the clip's new edge, and
		// an effect fully inside the clip is removed.
		for(EffectClip clip : itemsToSort){
			if(clip.getRange().overlaps(timelineRangeBefore))
			{
			    if(clip.visual)
			    {
			        // collapse this region 
			        clip.setDuration( clip.getDuration() + shiftDiff);
			    }
			    else if(clip.getStart() < timelineRangeBefore.getStart() && clip.getEnd() > timelineRangeBefore.getEnd())
			    {
			        // collapse this region 
			        clip.setDuration( clip.getDuration() + shiftDiff );
			    }
			    else if(clip.getStart() < timelineRangeBefore.getStart())
			    {
			        // clip starts before affected clip and ends inside it
			        long sourceStartTime = beforeRetime.timelineToSource(timelineRangeBefore.getStart());
			        long sourceEndTime = beforeRetime.timelineToSource(clip.getEnd());

			        // The span runs from the clip's old start to the effect's end, measured in
			        // source time before the trim.
			        TimeRange intersection = new TrimRange(sourceStartTime, sourceEndTime - sourceStartTime).intersect(afterRetime.getSourceRange());
			        if (intersection != null)
			        {
			            clip.setRange(clip.getStart(), afterRetime.sourceToTimeline(intersection.getEnd())); 
			        } else
			        {
			            // The effect's part in the clip is fully trimmed away, so the effect ends
			            // where the trimmed clip starts.
			            clip.setRange(clip.getStart(), timelineRangeAfter.getStart() );
			        }
			    }
			    else if(clip.getEnd() > timelineRangeBefore.getEnd())
			    {
			        // start inside affected clip and ends after it 
			        long sourceStartTime = beforeRetime.timelineToSource(clip.getStart());
			        long sourceEndTime = beforeRetime.timelineToSource(timelineRangeBefore.getEnd());

			        TimeRange intersection = new TrimRange(sourceStartTime, sourceEndTime - sourceStartTime).intersect(afterRetime.getSourceRange());
			        if (intersection != null)
			        {
			            clip.setRange(afterRetime.sourceToTimeline(intersection.getStart()), clip.getEnd() + shiftDiff);
			        } else
			        {
			            // Nothing of the effect's source survives the trim, so the effect starts
			            // at the trimmed clip's new end.
			            clip.setRange(timelineRangeAfter.getEnd(), clip.getEnd() + shiftDiff);
			        }
			    }
			    else
			    {
			        // is inside the trim effect we just changed 
			        long sourceStartTime = beforeRetime.timelineToSource(clip.getStart());
			        long sourceEndTime = beforeRetime.timelineToSource(clip.getEnd());

			        TimeRange intersection = new TrimRange(sourceStartTime, sourceEndTime-sourceStartTime).intersect(afterRetime.getSourceRange());
			        if (intersection != null)
			        {
			            // Example: if the clip's source is trimmed to 2..8s, an effect covering
			            // source 1..3s is cut down to the timeline span of source 2..3s.
			            clip.setRange(afterRetime.sourceToTimeline(intersection.getStart()), afterRetime.sourceToTimeline(intersection.getEnd()));
			            
			        } else
			        {
			            // Example: if the clip's source is trimmed to 2..8s, an effect covering
			            // only source 0..1s is removed.
			            effects.removeItem(clip);
			        }
			    }
			}
		    else if(clip.getStart() >= timelineRangeBefore.getEnd())
		    {
		        clip.setStartLocked( clip.getStart() + shiftDiff, true );
		    }
		}
	
		// now that all items have been updated, sort and put into timeline 
	    effects.setPosition( getDuration() );

		return true;
	}

	/**
	 * Removes the paired video and audio clips at clipIndex and closes the gap. Effects covering
	 * only the removed range are dropped, and later effects move back.
	 */
	public boolean removeClip(int clipIndex){
		
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;
		if(videoClips.size() != audioClips.size())
			return false;

		// get audio and visual data 
	    ArrayList<Clip> tempVideo = new ArrayList<Clip>(videoClips);
	    // Changes go into copies of the lists, and the fields are replaced only after both
	    // removals succeed.
	    ArrayList<Clip> tempAudio = new ArrayList<Clip>(audioClips);
	    Clip videoClipToRemove, audioClipToRemove;

	    videoClipToRemove = tempVideo.get(clipIndex);
	    audioClipToRemove = tempAudio.get(clipIndex);

		if(!tempVideo.remove(videoClipToRemove))
			return false;
		if(!tempAudio.remove(audioClipToRemove))
			return false;	

		// retime for current situation 
		TimeRange timeRange = new TimeRange(videoClipToRemove.getRange());

		// adjust the start time of all subsequent clips 
		long currentTime = timeRange.getStart();
		// Starting at clipIndex, which now holds the clip after the removed one, each clip is
		// placed at the removed clip's start and then chained end to start.
		for(int i = clipIndex; i < tempVideo.size(); ++i){
			tempVideo.get(i).setOffset(currentTime);
			tempAudio.get(i).setOffset(currentTime);

			currentTime = tempVideo.get(i).getEnd();
		}
		
		videoClips = tempVideo;
		audioClips = tempAudio;
		
		// the duration is now shorter by the length of the clip 
	    long changeInDuration = timeRange.getDuration();
		
		// adjust the end time of all subsequent and overlaying effects 
		EffectClip[] itemsToSort = effects.getSortedItems();

		// shift all un-affected clips forward by the duration 
		// of the shift clip. that is corrected if they cross 
		// that time
	    for(EffectClip clip : itemsToSort)
	    {
	    	
		    // Visual effects touching the removed range are dropped rather than shortened.
		    if(clip.getRange().overlaps(timeRange))
		    {
		        if(clip.visual)
		        {
		            // remove this clip
		            effects.removeItem(clip);
		        }
		        else if(clip.getStart() < timeRange.getStart() && clip.getEnd() > timeRange.getEnd())
		        {
		            // collapse this region 
		            clip.setDuration( clip.getDuration() - changeInDuration );
		        }
		        else if(clip.getStart() < timeRange.getStart())
		        {
		            // clip starts before affected clip and ends inside it
		            // clamp end 
		            clip.setEndLocked(timeRange.getStart(), false);
		        }
		        else if(clip.getEnd() > timeRange.getEnd())
		        {
		            // start inside affected clip and ends after it 
		            // move start to the end of clip and then back 
		            // by the duration difference
		            //
		            // doing this way to avoid having to check
		            // for where the old clip end appeared
		            clip.setStartLocked( timeRange.getEnd(), false);
		            clip.setStartLocked( timeRange.getStart(), true);
		        }
		        else
		        {
		            // is inside the remove effect we just changed 
		            effects.removeItem(clip);
		        }
		    }
		    else if(clip.getStart() >= timeRange.getEnd())
		    {
		        // Removing a clip at 10..15s moves an effect at 20..22s to 15..17s.
		        clip.setStartLocked( clip.getStart() - changeInDuration, true );
		    }
	    }
	
		// now that all items have been updated, sort and put into timeline 
	    effects.setPosition( getDuration());

		return true;
	}
	
	/**
	 * Inserts a copy of the clip at clipIndex directly after it and pushes later clips back by its
	 * duration.
	 */
	public boolean duplicateClip(int clipIndex){
		boolean result = true;
		
		if(clipIndex < 0 || clipIndex >= videoClips.size())
			return false;
		if(videoClips.size() != audioClips.size())
			return false;
		
		// get audio and visual data 
		ArrayList<Clip> tempVideo = new ArrayList<Clip>(videoClips);
		ArrayList<Clip> tempAudio = new ArrayList<Clip>(audioClips);
		Clip videoClipToReplicate, audioClipToReplicate;
		videoClipToReplicate = tempVideo.get(clipIndex);
		audioClipToReplicate = tempAudio.get(clipIndex);
		
		// retime for current situation 
		TimeRange timeRange = videoClipToReplicate.getRange();
		
		// create a pair of new clips, that are identical to the one being repaced. 
		// then just shift everything forward and do the math to change
		// the timeline information afterwards. effects will need to be retimed.
		TimeRange newRange = new TimeRange(videoClipToReplicate.getEnd(), timeRange.getDuration());
		
		// adjust the start time of all subsequent clips 
		long currentTime = newRange.getEnd();
		// Later clips are moved before the copy is added, so the copy is the only clip starting at
		// the original's end.
		for(int i = clipIndex+1; i < tempVideo.size(); ++i){
			tempVideo.get(i).setOffset(currentTime);
			tempAudio.get(i).setOffset(currentTime);
			
			currentTime = tempVideo.get(i).getEnd();
		}
			
		Clip videoCopy = new Clip(videoClipToReplicate);
		videoCopy.setOffset(newRange.getStart());
		Clip audioCopy = new Clip(audioClipToReplicate);
		audioCopy.setOffset(newRange.getStart());
		
		result &= tempVideo.add(videoCopy);
		result &= tempAudio.add(audioCopy);
		
		if(!result)
		{
			return false;
		}
		
		// After sorting, the copy sits at clipIndex + 1 in both lists.
		Collections.sort(tempVideo, timeComparator);
		Collections.sort(tempAudio, timeComparator);
		videoClips = tempVideo;
		audioClips = tempAudio;
		
		// the duration is now longer by the length of the clip 
		long changeInDuration = timeRange.getDuration();
		
		// adjust the end time of all subsequent and overlaying effects 
		EffectClip[] itemsToSort = effects.getSortedItems();
		
		// shift all un-affected clips forward by the duration 
		// of the shift clip. that is corrected if they cross 
		// that time
		for(EffectClip clip : itemsToSort)
		{
			// Effects that straddle the clip, or start in it and run past it, get longer. Effects
			// lying wholly inside the original are not copied to the duplicate.
			if(clip.getRange().overlaps(timeRange))
			{
				if(clip.getStart() < timeRange.getStart() && clip.getEnd() > timeRange.getEnd())
				{
					// collapse this region 
					clip.setDuration( clip.getDuration() + changeInDuration );
				}
				else if(clip.getEnd() > timeRange.getEnd())
				{
					// start inside affected clip and ends after it 
					// leave start, and just push end forward 
					clip.setEndLocked(clip.getEnd() + changeInDuration, true);
				}
			}
			else if(clip.getStart() >= timeRange.getEnd())
			{
				// A clip at 10..15s pushes an effect at 18..19s to 23..24s.
				clip.setStartLocked( clip.getStart() + changeInDuration, true );
			}
		}
		
		// now that all items have been updated, sort and put into timeline 
		effects.setPosition(getDuration());
		
		return true;
	}
}
