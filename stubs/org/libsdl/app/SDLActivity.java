/*
 * Stand-in for SDL2's Java glue (org.libsdl.app.SDLActivity). SDL2 and the native game library
 * are the engine and renderer and are not part of this build, so this plain Activity only does
 * what SmasActivity relies on: it publishes itself as mSingleton and reads getLibraries() in
 * order, as SDL does at start, logging each name instead of loading it.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        for (String lib : getLibraries()) Log.i("SDL", "native library " + lib + " (not loaded)");
    }
}
