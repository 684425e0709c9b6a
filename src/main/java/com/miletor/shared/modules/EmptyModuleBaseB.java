/*
 * Declares an empty abstract base class with no members or behaviour.
 */
package com.miletor.shared.modules;

public abstract class EmptyModuleBaseB {
}
