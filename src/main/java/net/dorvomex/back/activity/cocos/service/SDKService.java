/*
 * Adapts the Cocos SDKInterface lifecycle to the plug-in without keeping any state of its own.
 * Both hooks that do work reach singletons, so any number of instances share one SDK and one order
 * manager.
 */
package net.dorvomex.back.activity.cocos.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import net.valmedex.back.NetBackSdk;
import net.dorvomex.back.order.OrderPayManager;

/**
 * The service class the Cocos host activity forwards its lifecycle to. init starts the SDK with
 * the host activity, and onResume refreshes the purchase state; the other hooks need nothing.
 */
public class SDKService implements SDKInterface {

    @Override
    public void init(Context context) {
        // The cast requires the host to pass an Activity; any other Context fails here with a
        // ClassCastException.
        NetBackSdk.getInstance().init((Activity) context);
    }

    @Override
    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // AppStartTest expects one subsAvailable callback to the game after each pause and resume
        // of the host.
        OrderPayManager.getInstance().activityOnResume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onBackPressed() {
    }
}
