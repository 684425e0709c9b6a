/*
 * An Event subclass whose type is always "sample".
 */
package com.miletor.shared.javascript.rhino;

public class SampleEvent extends Event {

	String type = "sample";
	
	public SampleEvent() {
		super("sample");
	}
}
