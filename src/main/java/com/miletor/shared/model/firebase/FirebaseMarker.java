/*
 * Empty abstract class that declares no fields or methods for subclasses.
 */
package com.miletor.shared.model.firebase;

public abstract class FirebaseMarker {

}
