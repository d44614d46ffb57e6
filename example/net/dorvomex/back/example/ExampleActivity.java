/*
 * Hands the engine helper the activity first, then lets the service start the SDK with it, and
 * only after both calls asks the bridge to initialise the game plug-in. So the plug-in is
 * initialised after the SDK has been given its activity.
 */
package net.dorvomex.back.example;

import android.app.Activity;
import android.os.Bundle;

import net.dorvomex.back.activity.cocos.service.SDKInterface;
import net.dorvomex.back.activity.cocos.service.SDKService;
import net.valmedex.back.NetBackBridge;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Plays the game engine's part: a Cocos host activity that forwards its lifecycle to the plug-in's
 * service class, and whose game script calls gameInitPlugin once it is ready.
 */
public class ExampleActivity extends Activity {

    private final SDKInterface service = new SDKService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        service.init(this);
        NetBackBridge.gameInitPlugin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume lets the service refresh the purchase state through OrderPayManager.
        service.onResume();
    }
}
