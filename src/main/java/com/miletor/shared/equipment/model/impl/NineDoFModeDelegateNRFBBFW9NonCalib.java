/*
 * Connects to a BLE ball through a fixed chain of callbacks, then turns its data notifications
 * into session events. The chain runs in this order: services discovered, characteristics
 * discovered, descriptors discovered, notification descriptor written, config characteristic read,
 * config written. Each step passes 1 to 6 to updateProgress, and the last step reports the ball as
 * connected. After that, onCharacteristicChanged splits each notification into magnetometer,
 * acceleration and RSSI records, spreads their timestamps over the time since the previous
 * notification, and tracks a packet counter to report gaps. sendData transforms and calibrates
 * sensor values, then publishes them through eventService and the recognizer.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.services.Event;
import com.miletor.shared.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import recognition.SensorTracker;
import recognition.SensorTracker.SensorCategory;
import recognition.SensorTracker.SensorType;
import recognition.SensorTracker.ShooterSource;

public class NineDoFModeDelegateNRFBBFW9NonCalib extends AbstractBallModeDelegate implements
		AbstractBallModeDelegate.Streamable {

	private static final String TAG = NineDoFModeDelegateNRFBBFW9NonCalib.class
			.getSimpleName();

	/**
	 * Category used for the packet counter events that are fired before each magnetometer or
	 * acceleration sample.
	 */
	public static enum MetadataDataType implements SensorCategory {
		PACKET_COUNTER;
	}

	public final static byte SPORTIQ_MAG_100HZ = 0x41;
	public final static byte SPORTIQ_ACC_MAG_100HZ = 0x43;
	public final static byte SPORTIQ_ACC_100HZ = 0x02;
	public final static byte SPORTIQ_ANG_100HZ = 0x04;
	public final static byte SPORTIQ_ACC_MAG_ANG_100HZ = 0x47;

	/**
	 * Single byte written to the config characteristic in onCharacteristicRead. The constructor
	 * may replace it with SPORTIQ_ACC_100HZ.
	 */
	protected byte dataMode = SPORTIQ_ACC_MAG_100HZ;

	public static final UUID SPORTIQ_9AXIS_SERVICE = UUID
			.fromString("0000aa80-0000-1000-8000-00805f9b34fb");
	public static final UUID SPORTIQ_9AXIS_DATA = UUID
			.fromString("0000aa84-0000-1000-8000-00805f9b34fb");
	public static final UUID SPORTIQ_9AXIS_CONFIG = UUID
			.fromString("0000aa82-0000-1000-8000-00805f9b34fb");

	private static final List<UUID> CHARACTERISTICS = Arrays.asList(
			SPORTIQ_9AXIS_DATA, SPORTIQ_9AXIS_CONFIG);

	public BluetoothGattCharacteristic configHandle;
	public BluetoothGattCharacteristic dataHandle;

	static final int mode = 12;

	/**
	 * Divisor in updateProgress, matching the six connection steps, so step 6 gives 1.0 and step 3
	 * gives 0.5.
	 */
	private float stages = 6.0f;

	/**
	 * Arrival time of the previous data notification, in epoch milliseconds. It is null until the
	 * first notification, which then uses the default intervals instead of a measured one.
	 */
	private Long previousTime = null;

	/**
	 * Twelve entries in the layout applyCal reads: a row-major 3x3 matrix, then three offsets. The
	 * diagonal 0.00048828125 equals 1/2048 and the offsets are zero, so a raw axis value of 2048
	 * becomes 1.0.
	 */
	private final static List<Number> DUMMY_ACC_CALIBRATION = Arrays.asList(
			new Number[] { 0.00048828125D, 0, 0, 0, 0.00048828125D, 0, 0, 0,
					0.00048828125D, 0, 0, 0 });
	/**
	 * Per-sensor calibration looked up by applyCalibration. The constructor fills only
	 * ACCELERATION, so other sensor types pass through unchanged.
	 */
	protected Map<SensorType, List<Number>> calibration = new HashMap<SensorTracker.SensorType, List<Number>>();
	/**
	 * Holds the last record counter of the previous notification, always stored under
	 * ACCELERATION. A missing entry means no notification has been seen yet.
	 */
	private Map<SensorType, Integer> previousPacketCounters = new HashMap<SensorTracker.SensorType, Integer>();

	public NineDoFModeDelegateNRFBBFW9NonCalib(AbstractBall anEquipment) {
		super(anEquipment, 12);

		if (anEquipment instanceof ConnectionOrientedBLEBall) {
			ConnectionOrientedBLEBall ble = (ConnectionOrientedBLEBall) anEquipment;
			// Any self-test value other than 0x8000 switches the ball to acceleration-only mode
			// before the config characteristic is written.
			if (ble.selfTest != 0x8000) {
				Log.debug(TAG, "Self test failed: " + ble.selfTest
						+ " switching to ACC only mode");
				dataMode = SPORTIQ_ACC_100HZ;
			} else {
				Log.debug(TAG, "Self test passed");
			}
		}
		calibration.put(SensorType.ACCELERATION, DUMMY_ACC_CALIBRATION);
	}

	/**
	 * Shared by every instance. When it is null, sendData uses SensorDataTransformer::noTransform
	 * for magnetometer values.
	 */
	public static SensorDataTransformer magDataTransformer = null;

	/**
	 * Applies the transformer to each short separately, so the output has the same length as the
	 * input.
	 */
	private float[] transMagData(short[] value, SensorDataTransformer trans) {
		float[] ret = new float[value.length];
		for (int i = 0; i < value.length; i++) {
			ret[i] = trans.transform(value[i]);
		}
		return ret;
	}

	/**
	 * Uses only the first three values of data. Entries 9-11 are added first as offsets, then the
	 * 3x3 matrix in entries 0-8 is applied row by row. Example: data (2048,0,0) with the dummy
	 * calibration gives (1.0,0,0).
	 */
	private float[] applyCal(List<Number> calibration, float[] data) {

		float ret[] = new float[3];
		float datapresub[] = new float[3];

		for (int i = 0; i < 3; i++) {
			datapresub[i] = (float) data[i]
					+ calibration.get(9 + i).floatValue();
		}
		ret[0] = datapresub[0] * calibration.get(0).floatValue()
				+ datapresub[1] * calibration.get(1).floatValue()
				+ datapresub[2] * calibration.get(2).floatValue();
		ret[1] = datapresub[0] * calibration.get(3).floatValue()
				+ datapresub[1] * calibration.get(4).floatValue()
				+ datapresub[2] * calibration.get(5).floatValue();
		ret[2] = datapresub[0] * calibration.get(6).floatValue()
				+ datapresub[1] * calibration.get(7).floatValue()
				+ datapresub[2] * calibration.get(8).floatValue();

		return ret;
	}

	/**
	 * Builds one event whose action is the action prefix plus the type name. One to three values
	 * are joined with ';', and any other length leaves VALUE out. The same time goes into both the
	 * receive-time and time keys.
	 */
	private void fireEvent(String equipmentId, SensorCategory type,
			short value[], long time) {
		Map<String, Object> payload = new HashMap<String, Object>();

		payload.put("com.miletor.shared.equipment.extra.EQUIPMENT", equipmentId);
		payload.put("com.miletor.shared.equipment.extra.BLE", getBall().getAddress());
		payload.put("com.miletor.shared.equipment.extra.TYPE", type);
		switch (value.length) {
		case 1:
			payload.put("com.miletor.shared.equipment.extra.VALUE", value[0]);
			break;
		case 2:
			payload.put("com.miletor.shared.equipment.extra.VALUE", value[0] + ";" + value[1]);
			break;
		case 3:
			payload.put("com.miletor.shared.equipment.extra.VALUE", value[0] + ";" + value[1] + ";"
					+ value[2]);
			break;
		}
		payload.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", time);
		payload.put("com.miletor.shared.equipment.extra.TIME", time);

		Event ev = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
				"com.miletor.shared.equipment.action." + type.toString(), payload);
		eventService.fireEvent(ev);
	}

	/**
	 * Running count of RSSI records across all notifications, never reset here. It is subtracted
	 * from the record counter when packet counter events are fired.
	 */
	private int rssiPC = 0;

	/**
	 * Returns the input array itself when no calibration is registered for the type.
	 */
	protected float[] applyCalibration(SensorType type, float value[]) {

		List<Number> cal = calibration.get(type);
		if (cal == null) {
			return value;
		}

		return applyCal(cal, value);
	}

	/**
	 * For every sample, publishes the calibrated values under the sensor type and hands the
	 * uncalibrated values to the recognizer tagged RAW plus the type. It then publishes the first
	 * three uncalibrated values as a RAW event.
	 */
	private void sendData(SensorType type, short packet[],
			int packetsConsumed, long time, int missingPackets) {
		float unpacked[];
		// Magnetometer shorts go through the shared transformer. Other types use only the first
		// three shorts, cast directly to float.
		if (type == SensorType.MAGNETOMETER) {
			SensorDataTransformer trans = magDataTransformer;
			if (trans == null) {
				trans = SensorDataTransformer::noTransform;
			}
			unpacked = transMagData(packet, trans);
		} else {
			unpacked = new float[] { packet[0], packet[1], packet[2] };
		}
		float data[] = applyCalibration(type, unpacked);
		fireEvent(ball.getId(), type, data, time);
		recognizer
				.didReceiveSensorDataUnpacked(ball.getId(), EnumSet.of(
						SensorType.RAW, type), unpacked, time, missingPackets);
		fireEvent(ball.getId(), SensorType.RAW,
				Arrays.copyOfRange(unpacked, 0, 3), time);
		// The norm is taken from calibrated values. With the dummy calibration, raw (0,0,2048)
		// gives a total of 1.0.
		if (type == SensorType.ACCELERATION) {
			float norm = (float) Math.sqrt(data[0] * data[0] + data[1]
					* data[1] + data[2] * data[2]);
			float dataTotal[] = { norm };
			fireEvent(ball.getId(), SensorType.TOTAL_ACCELERATION, dataTotal,
					time);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// Requests a signal-strength read for every notification. onReadRemoteRssi in this class
		// ignores the result.
		gatt.readRemoteRssi();

		final int HEADER_SIZE = 3;

		if (characteristic == null) {
			Log.debug(TAG, "Characteristic is null, ignoring");
			return;
		}

		if (!characteristic.getUuid().equals(SPORTIQ_9AXIS_DATA)) {
			Log.debug(TAG, "Notification from characteristic "
					+ characteristic.getUuid().toString() + " ignoring");
			return;
		}
		ball.didReceiveData();

		byte[] cca = characteristic.getValueAsByteArray();

		int n_acc = 0;
		int n_rssi = 0;

		// First pass over the records after the 3-byte header, used only to count RSSI and other
		// records for the timing below. Record length is 1 type byte, plus 6 for bit 0, 6 for bit
		// 1 and 1 for bit 2, so 0x03 takes 13 bytes and 0x04 takes 2.
		for (int i = HEADER_SIZE; i < cca.length;) {
			// type byte, plus 6 bytes for each of bits 0 and 1, plus 1 byte for bit 2
			int packetLength = 1;
			if ((cca[i] & 1) != 0) {
				packetLength += 6;
			}
			if ((cca[i] & 2) != 0) {
				packetLength += 6;
			}
			if ((cca[i] & 4) != 0) {
				packetLength += 1;
			}
			if (cca[i] == 0x04) {
				n_rssi++;
			} else {
				n_acc++;
			}
			i += packetLength;
		}

		long time = System.currentTimeMillis();

		double intervalRSSI;
		double intervalACC;

		// The first notification assumes 10 ms per sample and 100 ms per RSSI record. Later ones
		// divide the gap since the previous notification by the record counts.
		if (previousTime == null) {
			intervalACC = 10;
			intervalRSSI = 100;
		} else {
			// Example: notifications at 1000 and 1040 with 4 sensor records give 10 ms. Those
			// records are then stamped 1000, 1010, 1020 and 1030 as n_acc counts down from 4.
			intervalACC = (double) (time - previousTime) / n_acc;
			intervalRSSI = (double) (time - previousTime) / n_rssi;
		}

		previousTime = time;

		Integer previousPacketCounter = previousPacketCounters
				.get(SensorType.ACCELERATION);

		if (previousPacketCounter == null) {
			previousPacketCounter = Integer.MIN_VALUE;
		}

		DataInputStream disBuf = new DataInputStream(new ByteArrayInputStream(
				cca));

		// Stays Short.MIN_VALUE if reading fails before the header is parsed, and that value is
		// still stored at the end.
		short pc = Short.MIN_VALUE;

		try {
			byte bpc[] = new byte[2];
			short pcs[] = new short[1];
			// The first two header bytes hold a signed little-endian record counter. The third
			// header byte is skipped.
			disBuf.read(bpc);
			disBuf.skipBytes(HEADER_SIZE - bpc.length);
			ByteBuffer.wrap(bpc).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
					.get(pcs);
			pc = pcs[0];

			Log.debug(TAG, "Received " + cca.length + " bytes, pc: " + pc);

			int packets = 0;
			// The counter is a signed little-endian 16-bit value. When it is below the stored one
			// it is taken to have wrapped, and the stored value is moved down by 65536 before
			// comparing.
			if (previousPacketCounter > pc) {
				previousPacketCounter -= 65536;
			}
			// Example: stored 10 and header 13 gives packets = 4, and the log reports 3 missing.
			// When the stored value is 32767 and the header is -32768, the wrap adjustment makes
			// the stored value -32769, so no gap is reported.
			if (previousPacketCounter != Integer.MIN_VALUE
					&& pc != (previousPacketCounter + 1)) {
				packets = (pc - previousPacketCounter) + 1;
				Log.warn(TAG, "Missing packets " + (pc - previousPacketCounter));
			}

			// Started one below the header so that incrementing once per record gives the first
			// record the header's counter value.
			pc -= 1;

			byte pd[] = new byte[6];
			byte rd[] = new byte[1];
			short va[] = new short[3];

			// Second pass: reads each type byte, then its payload. RSSI records carry 1 byte and
			// all other types carry 6.
			while (disBuf.available() != 0) {
				byte b = disBuf.readByte();
				byte data[];
				if (b == 0x04) {
					data = rd;
					rssiPC++;
				} else {
					data = pd;
				}
				pc++;
				pc = (short) pc;
				// A short read ends the whole loop. The counter reached so far is still stored
				// after the loop.
				int iStat = disBuf.read(data);
				if (iStat < data.length) {
					Log.error(TAG, "Unexpected end of data ("
							+ String.format("%02X ", b) + "), err: " + iStat);
					break;
				}
				// Type bytes other than 0x02, 0x03 and 0x04 still have their 6 bytes consumed but
				// produce no event.
				switch (b) {
				// A 0x03 record carries two 6-byte blocks. The first is published as magnetometer
				// data, and the second is read into the same buffer and falls through as
				// acceleration, both with the same timestamp.
				case 0x03:
					ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
							.asShortBuffer().get(va);
					fireEvent(ball.getId(), MetadataDataType.PACKET_COUNTER,
							new float[] { (float) (pc - rssiPC) },
							Math.round(time - intervalACC * n_acc));
					sendData(SensorType.MAGNETOMETER, va, pc - rssiPC, Math
							.round(time - intervalACC * n_acc), packets);
					// FIXME move reading outside of switch to seek on input ...
					iStat = disBuf.read(data);
					// This break only leaves the switch, so the loop continues with the next type
					// byte.
					if (iStat < data.length) {
						Log.error(TAG,
								"Unexpected end of data, err: " + iStat);
						break;
					}
					// the second block of a 0x03 packet is handled as acceleration data
				case 0x02:
					ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
							.asShortBuffer().get(va);
					fireEvent(ball.getId(), MetadataDataType.PACKET_COUNTER,
							new float[] { (float) (pc - rssiPC) },
							Math.round(time - intervalACC * n_acc));
					sendData(SensorType.ACCELERATION, va, pc - rssiPC, Math
							.round(time - intervalACC * n_acc), packets);
					// Counting down moves the next sample's timestamp one interval later, and the
					// last sample gets time minus one interval.
					--n_acc;
					break;
				// RSSI arrives as a single signed byte and is published as its own event, not
				// through sendData.
				case 0x04:
					byte rssi = ByteBuffer.wrap(data)
							.order(ByteOrder.LITTLE_ENDIAN).get();
					Map<String, Object> payload = new HashMap<String, Object>();

					payload.put("com.miletor.shared.equipment.extra.EQUIPMENT", ball.getId());
					payload.put("com.miletor.shared.equipment.extra.BLE", ball.getAddress());
					payload.put("com.miletor.shared.equipment.extra.VALUE", rssi);
					// Timestamped the same way as samples, using the RSSI interval and the
					// remaining RSSI count.
					payload.put("com.miletor.shared.equipment.extra.TIME",
							Math.round(time - intervalRSSI * n_rssi));
					Event ev = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
							"com.miletor.shared.equipment.action.RSSI", payload);
					eventService.fireEvent(ev);

					--n_rssi;
					break;
				}
			}
		} catch (IOException e1) {
			Log.warn(TAG, "Failed to read incoming sensor data: "
					+ e1.getLocalizedMessage());
		}
		// Stores the header counter plus the number of records minus one. Example: header 100 with
		// 5 records stores 104, so a next header of 105 counts as no gap.
		previousPacketCounters.put(SensorType.ACCELERATION, (int) pc);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);

		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onCharacteristicRead: disconnected");
			return;
		}

		// Step 5: the config value has been read. Writing dataMode selects the streaming mode, and
		// the write's callback finishes the connection.
		if (characteristic.getUuid().equals(SPORTIQ_9AXIS_CONFIG)) {
			updateProgress(5);
			characteristic.setValue(new byte[] { dataMode });
			gatt.writeCharacteristic(characteristic);
			return;
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onCharacteristicWrite: disconnected");
			return;
		}
		if (characteristic.getUuid().equals(SPORTIQ_9AXIS_CONFIG)) {
			updateProgress(6);

			// The connection completes with the recognizer's primary shooter height when it
			// provides one, and 0 otherwise.
			if (recognizer instanceof ShooterSource) {
				ShooterSource source = (ShooterSource) recognizer;
				ball.didConnect(source.getPrimaryShooterHeight());
			} else {
				ball.didConnect(0L);
			}

		}
	}

	/**
	 * Step 2: keeps the data and config handles from the discovered characteristics. It continues
	 * to descriptor discovery only when the data characteristic supports notifications, and
	 * otherwise returns false.
	 */
	@Override
	public boolean onCharacteristicsDiscovered(BluetoothGatt gatt,
			BluetoothGattService service, int status) {
		super.onCharacteristicsDiscovered(gatt, service, status);

		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onCharacteristicsDiscovered: disconnected");
			return false;
		}
		Log.debug(TAG, "iterating thru service characteristics");
		updateProgress(2);
		for (BluetoothGattCharacteristic characteristic : service
				.getCharacteristics()) {
			if (characteristic.getUuid().equals(SPORTIQ_9AXIS_DATA)) {
				Log.debug(TAG, "Found characteristic " + SPORTIQ_9AXIS_DATA);
				dataHandle = characteristic;
				continue;
			}
			if (characteristic.getUuid().equals(SPORTIQ_9AXIS_CONFIG)) {
				Log.debug(TAG, "Found characteristic " + SPORTIQ_9AXIS_CONFIG);
				configHandle = characteristic;
				continue;
			}
			Log.debug(TAG, "unknown characteristic " + characteristic.getUuid());
		}
		// 0x10: notify property
		if ((dataHandle.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			return gatt.discoverDescriptors(dataHandle,
					AbstractBallModeDelegate.NOTIFICATION_DESCRIPTOR_UUID);
		}
		return false;
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onDescriptorWrite: disconnected");
			return;
		}

		if (descriptor.getCharacteristic().getUuid()
				.equals(SPORTIQ_9AXIS_DATA)) {
			updateProgress(4);
			Log.debug(TAG, "onDescriptorWrite: "
					+ descriptor.getUuid().toString() + " : " + status);
			// Step 4: notifications are on, so the config characteristic is read next. Its read
			// callback writes dataMode.
			gatt.readCharacteristic(configHandle);
		}
	}

	@Override
	public boolean onDescriptorsDiscovered(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		super.onDescriptorsDiscovered(gatt, characteristic, status);

		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onDescriptorsDiscovered: disconnected");
			return false;
		}

		if (characteristic.getUuid().equals(SPORTIQ_9AXIS_DATA)) {
			updateProgress(3);
			// Step 3: turns on notifications locally and writes the enable value to the
			// notification descriptor. The result of that write decides the return value.
			gatt.setCharacteristicNotification(dataHandle, true);
			BluetoothGattDescriptor descriptor = dataHandle
					.getDescriptor(AbstractBallModeDelegate.NOTIFICATION_DESCRIPTOR_UUID);
			if (descriptor != null) {
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			return gatt.writeDescriptor(descriptor);
		}
		return false;
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			service = gatt.getService(SPORTIQ_9AXIS_SERVICE);
			if (service == null) {
				Log.warn(TAG, "Could not find service " + SPORTIQ_9AXIS_SERVICE
						+ " retrying");
				// A successful discovery without the expected service is turned into a failure
				// before the base class sees the status.
				status = BluetoothGatt.GATT_FAILURE;
			} else {
				Log.debug(TAG, "onServicesDiscovered found service " + service);
			}
		}
		super.onServicesDiscovered(gatt, status);
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onServicesDiscovered: disconnected");
			return;
		}

		updateProgress(1);
		// Step 1: discovers only the data and config characteristics listed in CHARACTERISTICS.
		gatt.discoverCharacteristics(service, CHARACTERISTICS);
	}

	/**
	 * Same payload layout as the short-array overload, but for float values. Calibrated samples,
	 * packet counters and totals all go through this overload.
	 */
	private void fireEvent(String equipmentId, SensorCategory type, float[] data,
			long time) {
		Map<String, Object> payload = new HashMap<String, Object>();

		payload.put("com.miletor.shared.equipment.extra.EQUIPMENT", equipmentId);
		payload.put("com.miletor.shared.equipment.extra.BLE", getBall().getAddress());
		payload.put("com.miletor.shared.equipment.extra.TYPE", type);
		switch (data.length) {
		case 1:
			payload.put("com.miletor.shared.equipment.extra.VALUE", data[0]);
			break;
		case 2:
			payload.put("com.miletor.shared.equipment.extra.VALUE", data[0] + ";" + data[1]);
			break;
		case 3:
			payload.put("com.miletor.shared.equipment.extra.VALUE", data[0] + ";" + data[1] + ";"
					+ data[2]);
			break;
		}
		payload.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", time);
		payload.put("com.miletor.shared.equipment.extra.TIME", time);
		Event ev = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
				"com.miletor.shared.equipment.action." + type.toString(), payload);
		eventService.fireEvent(ev);
	}

	@Override
	public int getTimeoutLimit() {
		return 20000;
	}

	/**
	 * Left empty, so signal strength reported here produces no events. RSSI events in this class
	 * come only from 0x04 records inside notifications.
	 */
	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

	}

	/**
	 * Passes the step both as a fraction of six stages and as the raw step number.
	 */
	protected void updateProgress(int progress) {
		super.updateProgress(progress / stages, progress);
	}

}
