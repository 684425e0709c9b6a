/*
 * Empty abstract base class that declares no members.
 */
package com.miletor.shared.modules;

public abstract class ModuleBase {

}
