/*
 * Describes an event by action and type, plus a map of details that can also be read one key at a
 * time.
 */
package com.miletor.shared.services;

import java.util.Map;

public interface Event {

	 String getAction();

	 String getType();

	 Map<String, Object> getDetails();
	
	 Object getValue(final String key);

}
