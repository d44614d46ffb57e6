/*
 * Delivers named callbacks with a string payload into the game's script layer. sendCallback
 * chooses the target from RewardedApp.ENGINE. Cocos gets a JavaScript call on its GL thread, and
 * Unity gets a message to the "SDKCallbackManager" object. Any other engine value sends to both.
 * Missing engine classes are caught and logged, so one build can run under either engine.
 */
package net.valmedex.back;

import com.unity3d.player.UnityPlayer;

import net.dorvomex.back.storage.Logger;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public final class ScriptBridge {

    /**
     * Created eagerly, and getInstance only returns it. sendCallback is static, so this instance
     * holds no state.
     */
    private static ScriptBridge instance = new ScriptBridge();

    private ScriptBridge() {}

    public static ScriptBridge getInstance() {
        return instance;
    }

    /**
     * The engine match is exact and case-sensitive. Null or any other value sends to both Cocos
     * and Unity.
     */
    public static void sendCallback(String methodName, final String message) {
        final String engine = RewardedApp.ENGINE;
        if ("COCOS".equals(engine)) {
            evalOnCocos(methodName, message);
        } else if ("UNITY".equals(engine)) {
            sendToUnity(methodName, message);
        } else {
            evalOnCocos( methodName, message);
            sendToUnity(methodName, message);
        }
    }

    /**
     * Returns quietly when Cocos has no activity. NoClassDefFoundError is listed separately
     * because it is an Error, not an Exception, and it is thrown when the Cocos classes are
     * absent.
     */
    private static void evalOnCocos(String methodName, final String message) {
        try {
            if (Cocos2dxHelper.getActivity() == null)
                return;
            // Hands the call to the GL thread, where the Cocos JavaScript engine runs.
            Cocos2dxHelper.runOnGLThread(() -> evalJs(methodName, message));
        } catch (NoClassDefFoundError | Exception e) {
            e.printStackTrace();
            final String msg = e.getMessage();
            Logger.getInstance().logError("NetBack2Game", "NetBack2Game::" + msg);
        }
    }

    /**
     * Calls cc.SDKCallbackManager.<methodName>("<message>"). For example, the message a"b becomes
     * "a\"b". The method name is inserted as given.
     */
    private static void evalJs(String methodName, String message) {
        // Escape backslashes before quotes and line breaks so the value stays inside the JS string literal
        Cocos2dxJavascriptJavaBridge.evalString("cc.SDKCallbackManager." + methodName + "(\"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\")");
    }

    /**
     * Unity delivers the message only to a scene object named "SDKCallbackManager" with a method
     * named methodName. Failures, including a missing Unity class, are logged and dropped.
     */
    private static void sendToUnity(String methodName, String message) {
        try {
            UnityPlayer.UnitySendMessage("SDKCallbackManager", methodName, message);
        } catch (NoClassDefFoundError | Exception e) {
            final String msg = e.getMessage();
            Logger.getInstance().logError("NetBack2Game", "NetBack2Game::" + msg);
        }
    }
}
