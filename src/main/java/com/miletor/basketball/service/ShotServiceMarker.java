/*
 * Abstract class with no members, so subclasses inherit only the type.
 */
package com.miletor.basketball.service;

public abstract class ShotServiceMarker {
}
