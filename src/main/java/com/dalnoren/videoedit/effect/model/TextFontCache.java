/*
 * Keeps one shared cache of at most three TextFont objects, keyed by typeface string, and builds
 * missing ones on demand. "Default" builds the platform default font; any other key loads a
 * typeface asset through the given AssetManager. Lookup and build run under the cache lock, and a
 * failed load is not cached, so it is tried again next time.
 */
package com.dalnoren.videoedit.effect.model;

import android.content.res.AssetManager;
import android.util.LruCache;

public class TextFontCache {
	/**
	 * Volatile so the double-checked null test in getInstance sees a fully built instance.
	 */
	private static volatile TextFontCache instance;

	private LruCache<String, TextFont> cache;

	private TextFontCache() {
		// Prevent from the reflection api.
		if (instance != null) {
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
		}

		cache = new LruCache<>(3);
	}

	public static TextFontCache getInstance() {
		if (instance == null) {
			synchronized (TextFontCache.class) {
				if (instance == null) {
					instance = new TextFontCache();
				}
			}
		}

		return instance;
	}

	public TextFont get(AssetManager assetManager, String typeface) {
		if (typeface == null) {
			return null;
		}

		TextFont f = null;
		synchronized (this) {
			f = cache.get(typeface);

			if (f == null) {
				if (typeface.equals("Default")) {
					f = TextFont.createDefault();
				} else {
					// Without an AssetManager a non-default font can't be built, so get(String)
					// only returns fonts already cached or "Default".
					if (assetManager == null) {
						return null;
					}
					f = TextFont.fromAsset(assetManager, typeface);
				}

				if (f != null) {
					cache.put(typeface, f);
				}
			}
		}

		return f;
	}

	public TextFont get(String typeface) {
		return get(null, typeface);
	}

	public TextFont getDefault() {
		return get(null, "Default");
	}
}
