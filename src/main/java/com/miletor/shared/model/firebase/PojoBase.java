/*
 * Entity whose fields are entries in a String-keyed HashMap, read and written by key.
 */
package com.miletor.shared.model.firebase;

import com.miletor.shared.model.Entity;

import java.util.HashMap;

public abstract class PojoBase extends HashMap<String,Object> implements Entity {
}
