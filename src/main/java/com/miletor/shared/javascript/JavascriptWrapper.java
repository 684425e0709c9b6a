/*
 * Wraps a script runtime that Game drives. Game binds the scoreboard, loads framework and game
 * scripts, evaluates snippets, and forwards events through dispatchEvent. It calls script
 * functions only after isFunctionBound confirms them. It stops the runtime on end or when the
 * wrapper is replaced. Game.setWrapper calls setGame so the runtime can reach its owning Game.
 */
package com.miletor.shared.javascript;

import com.miletor.shared.services.Event;

import java.io.InputStream;

public interface JavascriptWrapper {

    void dispatchEvent(Event event);
    void dispatchEvent(JavascriptEvent event);
    void addEventListener(String event, JavascriptEventListener listener);
    void bindJavaObjectAsJavascriptVariable(String name, Object object);
    void bindJavaMethodAsJavascriptFunction(String name, Object object, Class type);
    void bindJavaMethodAsJavascriptFunction(String name, Object object);
    /**
     * Game checks this before callFunction, so an unbound name yields null from Game instead of a
     * call.
     */
    boolean isFunctionBound(String name);
	void evaluateScript(String script);
    void stop();

    Object callFunction(String name, Object... arguments);
    Object callFunction(Function fn, Object... arguments);

    Game getGame();

    void setGame(Game game);

    /**
     * @param file to load into runtime as input stream
     */
    void loadJSFile(InputStream file);
    /**
     * @param file to load into runtime
     */
    void loadJSFile(String file);

}
