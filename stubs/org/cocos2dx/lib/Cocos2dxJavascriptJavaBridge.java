/*
 * Stand-in for the Cocos2d-x JS bridge: the game's JS engine is not in this project, so each script handed
 * to evalString is logged and kept in SCRIPTS for whoever reads what the app sent to the game.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<String>();

    /**
     * Runs nothing and always returns 1, unlike the engine's native evalString, which hands the
     * script to the game's JS engine.
     */
    public static int evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", script);
        SCRIPTS.add(script);
        return 1;
    }
}
