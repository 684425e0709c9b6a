/*
 * Checks ball discovery under Robolectric. Scan records are built from a device address, a signal
 * level and advert bytes, then handed to the resolver, which either refuses them or registers a
 * ball with the ball manager, where it is then looked up by its id. A second test finds the
 * simulation ball through the manager and drives its connect and disconnect. Every access goes
 * through getInstance_, and the assertions rely on it returning the manager that holds what
 * earlier steps created.
 */
package com.miletor.shared.equipment.model.impl

import android.bluetooth.BluetoothAdapter
import com.miletor.basketball.Screen
import com.miletor.shared.equipment.BallManager
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.Ball
import com.miletor.shared.equipment.model.Equipment
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.equipment.model.android.AndroidBluetoothDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BallDiscoveryTest {
    private val manager get() = AndroidBallManager_.getInstance_(RuntimeEnvironment.getApplication())

    /**
     * Converts each Int to a Byte with toByte, so values above 127 keep only their low 8 bits; the
     * record has no service list.
     */
    private fun record(ble: String, rssi: Int, vararg bytes: Int) = BluetoothScanRecord(
        AndroidBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble)), rssi, ByteArray(bytes.size) { bytes[it].toByte() }, emptyList())

    @Test
    fun resolverAcceptsTheBallsAdvertReadingItsIdsAndRefusesOthers() {
        // SportIQ maker 0x2b01, hardware 112 (BG22 layout): battery 300 (16 bit) at 3, id reversed at 6..11, firmware at 13.
        val ball = record("11:22:33:44:55:66", -70, 0x2b, 0x01, 0x70, 0x2c, 0x01, 0, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0, 7)
        // The foreign record differs in its leading bytes and has the stronger signal (-40), so
        // its refusal cannot come from signal level.
        val foreign = record("11:22:33:44:55:77", -40, 0x4c, 0x00, 0x70, 50, 0, 0, 0x16, 0x15, 0x14, 0x13, 0x12, 0x11, 0, 7)
        val resolver = SportIQTagResolver(SportIQTagResolver.ManufacturerFilter())

        assertTrue(resolver.canInstantiate(ball))
        assertFalse(resolver.canInstantiate(foreign))
        // The id comes from the advert, not the device address: the lookup below uses the id,
        // while the device address shows up as found.address.
        assertEquals("01:02:03:04:05:06", SportIQTagResolver.getAddress(ball))

        assertTrue(resolver.createEquipment(ball, manager))
        val found = manager.findEquipment("01:02:03:04:05:06") as ConnectionOrientedBLEBall
        assertEquals("11:22:33:44:55:66", found.address)
        assertEquals(112, found.hardwareVersion)
        assertEquals(7, found.firmwareVersion)
        assertEquals(220, found.batteryLevel) // a raw level over 100 is scaled: 300 × 0.7326
        assertFalse(resolver.createEquipment(foreign, manager))
        // The foreign record's id bytes, read the same reversed way, were never registered.
        assertNull(manager.findEquipment("11:12:13:14:15:16"))

        // The resolver with a signal threshold refuses a ball heard too faintly.
        assertFalse(SportIQTagResolver(-60).createEquipment(ball, manager))
        // -70 equals the record's rssi, so a signal exactly at the threshold is accepted, while
        // -60 refuses it.
        assertTrue(SportIQTagResolver(-70).createEquipment(ball, manager))
    }

    @Test
    fun simulationBallIsFoundByItsIdAndConnectsOnce() {
        var found: Equipment? = null
        // The callback fills found before the call returns, since the cast on the next line reads
        // it straight away.
        manager.findEquipment(SimulationBall.ID, SimulationBall.ID, BallManager.Callback { found = it })
        val ball = found as SimulationBall
        assertSame(ball, manager.findEquipment("FC:FF:AA:E9:9E:1A"))
        // A ball that reports the simulation hardware (0) with no id is the same ball.
        assertSame(ball, manager.findEquipment(null, null, 0, null))
        assertEquals(0, (ball as Ball).hardwareVersion)

        // connect gets a lambda returning null. Its state change only shows after Screen.idle runs
        // the posted work, after which state reads 2; disconnect brings it back to 0.
        assertTrue(ball.connect { null })
        Screen.idle()
        assertEquals(2, ball.state)
        assertFalse(ball.connect()) // already connected
        assertTrue(ball.disconnect())
        assertEquals(0, ball.state)
    }
}
