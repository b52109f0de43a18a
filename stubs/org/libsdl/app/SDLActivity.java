package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for SDL's Android activity, which no registry here serves. SDL and the native game
 * are an engine and are not rebuilt: this holds only what BmxActivity uses, loads no native code
 * and, where SDL would load the libraries and run the game's main, logs what it would hand them.
 */
public class SDLActivity extends Activity {
    private static final String kTag = "SDL";

    public static SDLActivity mSingleton;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        Log.i(kTag, "Loading libraries: " + String.join(", ", getLibraries()));
        Log.i(kTag, "Starting main with arguments: " + String.join(" ", getArguments()));
    }
}
