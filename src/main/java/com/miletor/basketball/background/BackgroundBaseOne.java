/*
 * Empty abstract class with no members; it can only be extended.
 */
package com.miletor.basketball.background;

public abstract class BackgroundBaseOne {
}
