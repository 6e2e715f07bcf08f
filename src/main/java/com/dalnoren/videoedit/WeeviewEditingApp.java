/*
 * Keeps the application's AssetManager in a static field at startup, so code without a Context can
 * reach bundled assets.
 */
package com.dalnoren.videoedit;

import android.app.Application;
import android.content.res.AssetManager;

public class WeeviewEditingApp extends Application {
    private static AssetManager assetManager;

    @Override
    public void onCreate() {
        super.onCreate();

        assetManager = getAssets();
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }
}
