/*
 * Custom event whose type comes from any object's toString. It starts with bubbles already
 * cleared, so it does not propagate.
 */
package com.miletor.shared.javascript.rhino;

import org.mozilla.javascript.ScriptableObject;

public class GameEvent extends CustomEvent {
	private static final long serialVersionUID = 3114359960294996422L;

    public GameEvent() { }
	
	public GameEvent(Object type, ScriptableObject details) {
        super(type.toString(), details);
        super.stopPropagation();
}
}
