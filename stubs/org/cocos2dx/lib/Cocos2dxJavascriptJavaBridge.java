package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cocos engine's JavaScript bridge: there is no script engine here, so each
 * script line the plug-in evaluates is printed, one line a call, and kept in {@link #scripts}.
 */
public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    public static int evalString(String script) {
        scripts.add(script);
        System.out.println("[cocos] " + script);
        return 0;
    }
}
