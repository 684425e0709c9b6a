/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.miletor.shared.modules;

public abstract class ModuleBase2 {
}
