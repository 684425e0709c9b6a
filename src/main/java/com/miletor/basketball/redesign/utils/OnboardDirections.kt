/*
 * Enum of three shooter profile destinations: intro, task list, single task.
 */
package com.miletor.basketball.redesign.utils

enum class OnboardDirections {
    SHOOTER_PROFILE_INTRO,
    SHOOTER_PROFILE_TASKS,
    SHOOTER_PROFILE_TASK
}
