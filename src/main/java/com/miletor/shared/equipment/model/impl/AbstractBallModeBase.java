/*
 * Abstract base class with no members, fields or methods of its own.
 */
package com.miletor.shared.equipment.model.impl;

public abstract class AbstractBallModeBase {
}
