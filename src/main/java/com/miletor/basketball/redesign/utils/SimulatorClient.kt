/*
 * WebSocket client that turns text commands from a simulator into actions on a simulated ball. The
 * ball manager, shoot service and persistence service are assigned after construction. ballManager
 * must be set before SPIN or SHOOT arrives. onMessage picks a branch from the message text: SPIN
 * reports the ball as found, SHOOT parses space-separated values into a simulated shot, CONNECT
 * and DISCONNECT toggle the connection, and BATTERY stores a level. Closing the socket disconnects
 * the equipment.
 */
package com.miletor.basketball.redesign.utils

import com.miletor.basketball.service.ShootService
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.impl.SimulationBall
import com.miletor.shared.model.Equipment
import com.miletor.shared.services.PersistenceService
import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class SimulatorClient(address: URI) : WebSocketClient(address) {

    var ballManager: AndroidBallManager_? = null
    var shootService: ShootService? = null
    var persistenceService: PersistenceService? = null

    /**
     * Set by SPIN. SHOOT looks the ball up again instead of reading this field.
     */
    var ball: SimulationBall? = null

    override fun onOpen(handshakedata: ServerHandshake?) {
    }

    override fun onMessage(message: String?) {
        when {
            message == "SPIN" -> {
                // Every lookup in this class passes the same empty strings, 0 and 1.
                ball =
                    ballManager?.findEquipment(
                        "",
                        "",
                        0,
                        1
                    ) as SimulationBall
                ballManager?.foundEquipment(ball!!)
            }

            message != null && message.startsWith("SHOOT") -> {
                // Uses the first shooter name, or "casual" when there is no shoot service.
                val shooter = shootService?.getShooters()?.get(0) ?: "casual"
                // For "SHOOT 0.1 45 3 2 1 false true 0.5 90", tokens 1 to 9 give speedVariation
                // 0.1, angle 45, speeds 3, 2 and 1, direction 1, move 1, roll 0.5 and moveDir 90.
                val arguments = message.split(' ')
                val speedVariation = arguments[1].toFloat()
                val angle = arguments[2].toDouble()
                val speedA = arguments[3].toFloat()
                val speedB = arguments[4].toFloat()
                val speedC = arguments[5].toFloat()
                val direction =
                    if (arguments[6] == "true" || arguments[7] == "true") 1.0f else -1.0f
                val move = if (arguments[7] == "true") 1.0f else 0.0f
                val roll = arguments[8].toFloat()
                // The speeds are passed as C, then B, then A negated, followed by a fixed 500.
                val moveDir = arguments[9].toFloat()


                (ballManager?.findEquipment(
                    "",
                    "",
                    0,
                    1
                ) as SimulationBall).sendSimulatedShot(
                    shooter,
                    speedVariation,
                    direction,
                    move,
                    speedC,
                    speedB,
                    -speedA,
                    moveDir,
                    roll,
                    angle,
                    500
                )
            }

            // Only exact matches apply, and a null lookup is skipped by ?.
            message == "CONNECT" -> ballManager?.findEquipment(
                "",
                "",
                0,
                1
            )?.connect()

            message == "DISCONNECT" -> ballManager?.findEquipment(
                "",
                "",
                0,
                1
            )?.disconnect()

            message != null && message.startsWith("BATTERY") -> {
                val arguments = message.split(' ')
                // "BATTERY 80" stores 80 on the first persisted Equipment. Nothing is stored for a
                // null or empty list.
                val measured = arguments[1].toInt()
                persistenceService?.get("", Equipment::class.java) { lstEquipment ->
                    if (lstEquipment != null && lstEquipment.isNotEmpty()) {
                        val equipment = lstEquipment[0]
                        equipment.batteryLevel = measured
                        persistenceService?.store(equipment)
                    }
                }
            }
        }
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        // Any close, local or remote, disconnects the simulated equipment.
        ballManager?.findEquipment("", "", 0, 1)?.disconnect()
    }

    override fun onError(ex: Exception?) {
    }

    companion object {
        val TAG: String = SimulatorClient::class.java.simpleName
    }

}
