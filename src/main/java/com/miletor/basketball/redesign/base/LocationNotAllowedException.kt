/*
 * Exception subtype with no message, so callers can tell it apart only by type.
 */
package com.miletor.basketball.redesign.base

class LocationNotAllowedException : Exception()
