/*
 * Drives a free-shooting game through its scripts under Robolectric, from the loaded module to the
 * scoreboard. The game gets the settings and event services and a Rhino wrapper for session s1
 * before start, and starts before any shot is sent. Session events go out through the event
 * service, and shots come from the simulation ball. settle() runs after each event and each shot
 * so that queued main-looper work reaches the scoreboard before the assertions read it.
 */
package com.miletor.shared.javascript

import android.os.Looper
import com.miletor.basketball.Screen
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.impl.SimulationBall
import com.miletor.shared.javascript.rhino.RhinoWrapper
import com.miletor.shared.model.android.GameModules2
import com.miletor.shared.services.AndroidEventService_
import com.miletor.shared.services.AndroidSettingsService_
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameScriptTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events get() = AndroidEventService_.getInstance_(app)

    /**
     * Advances the main looper by 100 ms five times, with a 20 ms real pause after each step.
     */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    private fun session(action: String) {
        events.fireEvent(events.createEvent("com.miletor.basketball.category.SESSION_EVENT", "com.miletor.basketball.action.$action",
            mapOf("com.miletor.basketball.extra.SESSION_UUID" to "s1", "com.miletor.basketball.extra.GAME" to "FR")))
        settle()
    }

    @Test
    fun freeShootingCountsMakesAndAttemptsOfTheBallsShotsUntilItsAttemptLimit() {
        Screen.signIn("game@example.com") // signed in, the program loads the game modules of Remote Config
        val module = GameModules2.getModule("FR")!!
        val game = Game()
        game.setSubmodule(module.submodules[0])
        game.setSettingsService(AndroidSettingsService_.getInstance_(app))
        game.setEventService(events)
        val wrapper = RhinoWrapper("s1").apply { setEventService(events) }
        game.setWrapper(wrapper)
        // maxAttempts 3 caps the game. Of the shots sent after SESSION_STARTED, the third ends it,
        // and the fourth is not counted, as the assertions below expect.
        game.start(module.params.apply { put("maxAttempts", 3) }) // framework.js + modules/free_shooting.js
        assertEquals(game.scoreboard.NOT_STARTED, game.scoreboard.state)

        val ball = AndroidBallManager_.getInstance_(app).findEquipment(SimulationBall.ID) as SimulationBall
        // The third argument is 1 for a make and 0 for a miss. Every other value is the same for
        // each shot.
        fun shot(make: Boolean) { ball.sendSimulatedShot("", 4.5f, if (make) 1f else 0f, 0f, 0.3f, 50f, -42f, 1f, 7f, 3.0, 0); settle() }

        shot(true) // before the session starts: not counted
        session("SESSION_STARTED")
        assertEquals(game.scoreboard.IN_GAME, game.scoreboard.state)
        shot(true); shot(false)
        assertEquals(2, game.scoreboard.shots)
        assertEquals(1, game.scoreboard.makes)
        assertEquals(1, game.scoreboard.misses)
        shot(true) // the third attempt ends the game
        shot(true)
        assertEquals(3, game.scoreboard.shots)
        assertEquals(2, game.scoreboard.makes)
        assertEquals(game.scoreboard.ENDED, game.scoreboard.state)
        game.end()
    }
}
