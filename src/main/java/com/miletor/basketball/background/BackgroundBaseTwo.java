/*
 * Empty abstract class that declares no members, so it can only be extended.
 */
package com.miletor.basketball.background;

public abstract class BackgroundBaseTwo {
}
