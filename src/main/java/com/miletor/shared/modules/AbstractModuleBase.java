/*
 * Empty abstract base type that declares no members, state or behavior.
 */
package com.miletor.shared.modules;

abstract public class AbstractModuleBase {
}
