/*
 * Marker interface that extends ActionViewVisibility and adds no members.
 */
package com.miletor.basketball.redesign.models

interface WrappingActionViewVisibility : ActionViewVisibility
