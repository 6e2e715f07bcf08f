/*
 * Keeps EffectClip items sorted by start time, with every access to the list guarded by the
 * timeline's own monitor. Time queries copy the matching items under the lock, then sort the copy
 * by type outside it. Adding an item replaces an equal one, and parcelling keeps the list and the
 * current position.
 */
package com.dalnoren.videoedit.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.processing.effect.EffectClip;

import java.util.ArrayList;
import java.util.Collections;

public class Timeline implements Parcelable {
    private ArrayList<EffectClip> items;
    /**
     * Only the position field is never clamped inside a lock. Its one use is deciding the third
     * argument of contains: that argument is true only when a query's timestamp equals this value.
     */
    private long position;

    public Timeline() {
        this.items = new ArrayList<>();
        this.position = 0;
    }

    public void clear() {
        synchronized (this) {
            this.items.clear();
        }
    }

    public boolean addItem(EffectClip obj) {
        boolean result;
        synchronized (this) {
            // An equal item is replaced rather than duplicated
            EffectClip match = null;
            // The first equal item is removed before adding, so the list never holds two items
            // equal to the added one.
            for (EffectClip item : items)
                if (item.equals(obj)) {
                    match = item;
                    break;
                }
            if (match != null)
                items.remove(match);

            result = items.add(obj);
            // ArrayList.add returns true, so the list is re-sorted by start time after every add.
            if (result)
                Collections.sort(items, new EffectClip.StartTimeComparator());
        }

        return result;
    }

    public EffectClip[] itemsAt(long timestamp) {
        ArrayList<EffectClip> clips = new ArrayList<>();
        synchronized (this) {
            for (EffectClip clip : items)
                if (clip.getRange().contains(timestamp, true, timestamp == position))
                    clips.add(clip);
        }
        // Sorting runs on the local copy after the lock is released, so callers get a type-ordered
        // array that later edits cannot change.
        Collections.sort(clips, new EffectClip.TypeComparator());

        return clips.toArray(new EffectClip[0]);
    }

    public EffectClip[] itemsOfKind(long timestamp, EffectClip.EffectType type) {
        ArrayList<EffectClip> clips = new ArrayList<>();
        synchronized (this) {
            for (EffectClip clip : items)
                if (clip.type == type && clip.getRange().contains(timestamp, true, timestamp == position))
                    clips.add(clip);
        }
        Collections.sort(clips, new EffectClip.TypeComparator());

        return clips.toArray(new EffectClip[0]);
    }

    public void setPosition(long position) {
        // Negative positions are stored as 0.
        this.position = Math.max(position, 0);
    }

    public boolean removeItem(EffectClip obj) {
        synchronized (this) {
            return items.remove(obj);
        }
    }

    public EffectClip[] getSortedItems() {
        ArrayList<EffectClip> clips;
        synchronized (this) {
            clips = new ArrayList<>(items);
        }
        Collections.sort(clips, new EffectClip.TypeComparator());

        return clips.toArray(new EffectClip[0]);
    }

    protected Timeline(Parcel in) {
        int numItems = in.readInt();
        this.items = new ArrayList<>();
        for (int i = 0; i < numItems; ++i)
            items.add(in.readParcelable(EffectClip.class.getClassLoader()));

        this.position = in.readLong();
        // Re-sorting restores start-time order whatever order the parcel held.
        Collections.sort(items, new EffectClip.StartTimeComparator());
    }

    public static final Creator<Timeline> CREATOR = new Creator<Timeline>() {
        @Override
        public Timeline createFromParcel(Parcel in) {
            return new Timeline(in);
        }

        @Override
        public Timeline[] newArray(int size) {
            return new Timeline[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (this) {
            // The count and the items are written under one lock, so the count matches the number
            // of items that follow.
            dest.writeInt(items.size());
            for (int i = 0; i < items.size(); ++i)
                dest.writeParcelable(items.get(i), flags);
        }
        dest.writeLong(position);
    }
}
