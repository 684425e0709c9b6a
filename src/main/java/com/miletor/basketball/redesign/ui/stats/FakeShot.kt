package com.miletor.basketball.redesign.ui.stats

import com.miletor.shared.model.Equipment
import com.miletor.shared.model.Player
import com.miletor.shared.model.Session
import com.miletor.shared.model.Shot
import java.util.Date

/**
 * Placeholder shot that only carries the constructor values; every other
 * property reads as null and all writes are ignored.
 */
private class FakeShot(
    identifier: String,
    make: Boolean,
    perfect: Double,
    distance: Double,
    direction: Double
) : Shot {
    /**
     * The empty setter means the backing field keeps its constructor value, so reads always return
     * what was passed in and later assignments are silently dropped.
     */
    override var identifier: String = identifier
        set(value) {}
    /**
     * The constructor takes a non-null Boolean, so make always reads true or false, never null.
     */
    override var make: Boolean? = make
        set(value) {}
    override var perfect: Double? = perfect
        set(value) {}
    override var distance: Double? = distance
        set(value) {}
    override var direction: Double? = direction
        set(value) {}

    /**
     * From here on the getters have no backing field and always return null, whatever was
     * assigned.
     */
    override var consistency: Double?
        get() = null
        set(value) {}
    override var height: Int?
        get() = null
        set(value) { TODO("Not yet implemented") }
    override var angle: Double?
        get() = null
        set(value) {}
    override var flightTime: Double?
        get() = null
        set(value) {}
    override var session: Session?
        get() = null
        set(value) {}
    override var x: Double?
        get() = null
        set(value) {}
    override var sessionTime: Int?
        get() = null
        set(value) {}
    override var entryAngle: Double?
        get() = null
        set(value) {}
    override var equipment: Equipment?
        get() = null
        set(value) {}
    override var type: Double?
        get() = null
        set(value) {}
    override var tiltAngle: Double?
        get() = null
        set(value) {}
    override var consistencyData: List<Any>?
        get() = null
        set(value) {}
    override var feedback: List<Any>?
        get() = null
        set(value) {}
    override var consistencyVersion: String?
        get() = null
        set(value) {}
    override var spinRate: Double?
        get() = null
        set(value) {}
    override var efficiency: Double?
        get() = null
        set(value) {}
    override var y: Double?
        get() = null
        set(value) {}
    override var date: Date?
        get() = null
        set(value) {}
    override var magnetometerData: List<Any>?
        get() = null
        set(value) {}
    override var magDelay: Double?
        get() = null
        set(value) {}
    override var dribbleTime: Double?
        get() = null
        set(value) {}
    override var heartRate: Int?
        get() = null
        set(value) {}
    override var points: Int?
        get() = null
        set(value) {}
    override var velocity: Double?
        get() = null
        set(value) {}
    override var staticValue: Double?
        get() = null
        set(value) {}
    override var ignored: Boolean?
        get() = null
        set(value) {}
    override var magTimeData: List<Any>?
        get() = null
        set(value) {}
    override var accelerationData: List<Any>?
        get() = null
        set(value) {}
    override var bank: Boolean?
        get() = null
        set(value) {}
    override var releaseTime: Double?
        get() = null
        set(value) {}
    override var player: Player?
        get() = null
        set(value) {}
    /**
     * Always null, so code that orders or looks up shots by index gets no position for this one.
     */
    override val index: Int?
        get() = null

    /**
     * Always returns null, so callers that serialize shots get no JSON for this placeholder.
     */
    override fun serializedJSON(): String? {
        return null
    }
}
