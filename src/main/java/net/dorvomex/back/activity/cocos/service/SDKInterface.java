/*
 * A contract for an SDK component that takes a Context in init and the game's GLSurfaceView, then
 * receives the Android Activity lifecycle, activity result, new intent, configuration change,
 * saved-state and back-press callbacks forwarded to it.
 */
package net.dorvomex.back.activity.cocos.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public interface SDKInterface {

    void init(Context context);

    void setGLSurfaceView(GLSurfaceView glSurfaceView);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onNewIntent(Intent intent);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onBackPressed();
}
