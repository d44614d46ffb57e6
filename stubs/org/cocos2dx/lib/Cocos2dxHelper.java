package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos engine's helper. A Cocos host calls init with its activity; there is no
 * GL thread here, so runOnGLThread runs the task at once on the calling thread.
 */
public class Cocos2dxHelper {

    private static Activity activity;

    public static void init(Activity hostActivity) {
        activity = hostActivity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
