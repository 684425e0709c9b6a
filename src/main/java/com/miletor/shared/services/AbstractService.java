/*
 * Common prefixes that the services' action, category and extra key strings begin with.
 */
package com.miletor.shared.services;

public interface AbstractService {

    String ACTION_PREFIX = "com.miletor.shared.services.action.";
    String EVENT_PREFIX = "com.miletor.shared.services.category.";
    String EXTRA_PREFIX = "com.miletor.shared.services.extra.";
}
