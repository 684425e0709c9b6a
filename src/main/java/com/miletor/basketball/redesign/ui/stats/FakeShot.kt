/*
 * Provides an immutable Shot whose five meaningful readings come from constructor arguments. The
 * getters for identifier, make, perfect, distance and direction return those values boxed into the
 * interface's nullable types, so they are never null. The remaining getters and serializedJSON
 * return null. Because every setter body is empty, a shot's readings are fixed at construction,
 * and one instance can be handed to several readers without any of them changing it.
 */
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
internal class FakeShot(
    private val identifier: String,
    private val make: Boolean,
    private val perfect: Double,
    private val distance: Double,
    private val direction: Double
) : Shot {
    override fun getIdentifier(): String = identifier
    /**
     * The setter body is empty: after FakeShot("a", true, 0.5, 3.0, 10.0).setIdentifier("b"),
     * getIdentifier() still returns "a".
     */
    override fun setIdentifier(value: String) {}
    /**
     * The return type is Boolean? to match Shot, but the backing field is a non-null Boolean, so a
     * null check on this value never takes its null branch.
     */
    override fun getMake(): Boolean? = make
    override fun setMake(value: Boolean?) {}
    override fun getPerfect(): Double? = perfect
    override fun setPerfect(value: Double?) {}
    override fun getDistance(): Double? = distance
    override fun setDistance(value: Double?) {}
    override fun getDirection(): Double? = direction
    override fun setDirection(value: Double?) {}

    /**
     * From here on, readings have no backing field, so any calculation over consistency, height,
     * angle and the like must tolerate null for these shots.
     */
    override fun getConsistency(): Double? = null
    override fun setConsistency(value: Double?) {}
    override fun getHeight(): Int? = null
    override fun setHeight(value: Int?) {}
    override fun getAngle(): Double? = null
    override fun setAngle(value: Double?) {}
    override fun getFlightTime(): Double? = null
    override fun setFlightTime(value: Double?) {}
    override fun getSession(): Session? = null
    override fun setSession(value: Session?) {}
    override fun getX(): Double? = null
    override fun setX(value: Double?) {}
    override fun getSessionTime(): Int? = null
    override fun setSessionTime(value: Int?) {}
    override fun getEntryAngle(): Double? = null
    override fun setEntryAngle(value: Double?) {}
    override fun getEquipment(): Equipment? = null
    override fun setEquipment(value: Equipment?) {}
    override fun getType(): Double? = null
    override fun setType(value: Double?) {}
    override fun getTiltAngle(): Double? = null
    override fun setTiltAngle(value: Double?) {}
    /**
     * List-typed readings return null rather than an empty list, so callers must null-check before
     * iterating.
     */
    override fun getConsistencyData(): List<Any?>? = null
    override fun setConsistencyData(value: List<Any?>?) {}
    override fun getFeedback(): List<Any?>? = null
    override fun setFeedback(value: List<Any?>?) {}
    override fun getConsistencyVersion(): String? = null
    override fun setConsistencyVersion(value: String?) {}
    override fun getSpinRate(): Double? = null
    override fun setSpinRate(value: Double?) {}
    override fun getEfficiency(): Double? = null
    override fun setEfficiency(value: Double?) {}
    override fun getY(): Double? = null
    override fun setY(value: Double?) {}
    override fun getDate(): Date? = null
    override fun setDate(value: Date?) {}
    override fun getMagnetometerData(): List<Any?>? = null
    override fun setMagnetometerData(value: List<Any?>?) {}
    override fun getMagDelay(): Double? = null
    override fun setMagDelay(value: Double?) {}
    override fun getDribbleTime(): Double? = null
    override fun setDribbleTime(value: Double?) {}
    override fun getHeartRate(): Int? = null
    override fun setHeartRate(value: Int?) {}
    override fun getPoints(): Int? = null
    override fun setPoints(value: Int?) {}
    override fun getVelocity(): Double? = null
    override fun setVelocity(value: Double?) {}
    override fun getStaticValue(): Double? = null
    override fun setStaticValue(value: Double?) {}
    override fun getIgnored(): Boolean? = null
    override fun setIgnored(value: Boolean?) {}
    override fun getMagTimeData(): List<Any?>? = null
    override fun setMagTimeData(value: List<Any?>?) {}
    override fun getAccelerationData(): List<Any?>? = null
    override fun setAccelerationData(value: List<Any?>?) {}
    override fun getBank(): Boolean? = null
    override fun setBank(value: Boolean?) {}
    override fun getReleaseTime(): Double? = null
    override fun setReleaseTime(value: Double?) {}
    override fun getPlayer(): Player? = null
    override fun setPlayer(value: Player?) {}
    /**
     * Only a getter is overridden for index, and it always returns null.
     */
    override fun getIndex(): Int? = null

    /**
     * Returns null instead of a JSON string, so any path that serializes this shot gets nothing to
     * write or send.
     */
    override fun serializedJSON(): String? {
        return null
    }
}
