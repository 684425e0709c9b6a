/*
 * Adapts a Rhino function to the shared Function interface so callFunction can unwrap it.
 */
package com.miletor.shared.javascript.rhino;

import com.miletor.shared.javascript.Function;

public class WrappedFunction implements Function {
	private org.mozilla.javascript.Function function;
	
	public WrappedFunction(org.mozilla.javascript.Function function) {
		this.function = function;
	}
	
	public org.mozilla.javascript.Function getFunction() {
		return this.function;
	}
	
	@Override
	public String getName() {
		// Passed as a callFunction argument, it resolves by this name in scope.
		return "wrappedFunction";
	}

}
