/*
 * Runs the connection sequence for a ball over BLE and then receives its sensor stream over an
 * L2CAP channel. After a connect it requests a larger MTU. It then discovers services and the
 * ball's characteristics, and reads the parameter-version characteristic. That version is compared
 * with the bundled sdParams. The delegate either opens an update channel, writes the parameters
 * and later reopens the prefilter channel, or opens the prefilter channel directly and reports the
 * ball connected. Incoming bytes are decoded into packets, and SHOT and FLAT_END packets are held
 * per header value until a matching SHOT_COMPLETE arrives. At that point they are merged into
 * timed SensorPackets for the recognizer.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattService;
import com.miletor.shared.equipment.hw.ble.L2CAPChannel;
import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import sensor.stream.BufferGroup;
import sensor.stream.FrameHeader.HeaderType;
import sensor.stream.PacketDecoder;
import sensor.stream.SampleKey;
import sensor.stream.SensorBuffer;

import recognition.SensorTracker;
import recognition.SensorTracker.DataType;
import recognition.SensorTracker.SensorPacket;
import recognition.SensorTracker.SensorType;

/**
 * The BLE specific code for handling communications with the ball, using L2CAP
 * as the channel.
 */
public class PrefilterDelegate extends
		AbstractBallModeDelegate implements L2CAPChannel.Delegate, AbstractBallModeDelegate.Calibratable {

	/**
	 * Parameter blob written to the ball on update; bytes 8 to 11 hold a little-endian int whose
	 * fields locate the version string inside the blob. If null, no update is ever attempted.
	 */
	public static byte[] sdParams;
	private static final UUID BALL_SERVICE = UUID
			.fromString("eb57caca-4247-c091-3c01-75136a0dcc6a");
	private static final UUID DATA_MODE = UUID
			.fromString("eb57cacb-4247-c091-3c01-75136a0dcc6a");
	private static final UUID SELF_TEST = UUID
			.fromString("eb57cacc-4247-c091-3c01-75136a0dcc6a");
	private static final UUID WAKEUP_MODE = UUID
			.fromString("eb57cacd-4247-c091-3c01-75136a0dcc6a");
	private static final UUID SD_MODEL_VERSION = UUID
			.fromString("eb57cace-4247-c091-3c01-75136a0dcc6a");
	private static final UUID DATA_ENCODING = UUID
			.fromString("eb57cacf-4247-c091-3c01-75136a0dcc6a");

	/**
	 * Handed to discoverCharacteristics so discovery is limited to these characteristics of
	 * BALL_SERVICE.
	 */
	private static final List<UUID> CHARACTERISTICS = Arrays.asList(DATA_MODE,
			SELF_TEST, WAKEUP_MODE, SD_MODEL_VERSION, DATA_ENCODING);

	/**
	 * Connection stages in order; each ordinal doubles as the stage number reported to the base
	 * class.
	 */
	private enum Progress {
		SERVICES_DISCOVERED, CHAR_DISCOVER_BEGIN, CHAR_DISCOVER_END, PRMS_VER_READ, PRMS_VER_CHECK_DONE, DONE;

		/**
		 * Fraction of the sequence completed, counting this stage as done: SERVICES_DISCOVERED
		 * gives 1/6, about 0.167, and DONE gives 6/6 = 1.0.
		 */
		float getProgress() {
			return (float) (this.ordinal() + 1) / (float) this.stages();
		}

		int getStage() {
			return this.ordinal();
		}

		int stages() {
			return Progress.values().length;
		}
	}

	/**
	 * How long to wait before giving up trying to connect to a ball. 4 minutes
	 * as default.
	 */
	public static int connectionTimeout = 240000;
	/**
	 * Optional conversion for magnetometer samples; when null, raw x/y/z values are passed on as
	 * floats.
	 */
	public static SensorDataTransformer magDataTransformer = null;

	private L2CAPChannel channel;
	private BluetoothGattCharacteristic dataModeCharacteristic;
	private BluetoothGattCharacteristic sdModelVersionCharacteristic;
	/**
	 * Single receive buffer returned by getBuffer, reused for every read.
	 */
	private final byte[] defaultBuffer = new byte[2048];
	private final PacketDecoder parser;
	/**
	 * SHOT packets keyed by header value, waiting for the SHOT_COMPLETE with the same value;
	 * flatEvents holds FLAT_END packets the same way.
	 */
	private final HashMap<Integer, BufferGroup> shotEvents;
	private final HashMap<Integer, BufferGroup> flatEvents;
	/**
	 * Daemon timer shared by all instances, so it never keeps the JVM alive and must not be
	 * cancelled by one task's exception.
	 */
	private static final Timer timer = new Timer(true);

	public static final short ACC_OFF = 0x0;
	public static final short ACC_NORMAL = 0x1;
	public static final short ACC_HIGH = 0x2;
	public static final short GYR_OFF = 0x0;
	public static final short GYR_NORMAL = 0x8;
	public static final short GYR_HIGH = 0x10;
	public static final short MAG_OFF = 0x0;
	public static final short MAG_NORMAL = 0x40;
	public static final short MAG_HIGH = 0x80;
	public static final short MAG_PWR_SAVE = 0x200;
	public static final short NAP = 0x0400;

	/**
	 * Default is 0x1 | 0x40 | 0x200 = 0x241, written to DATA_MODE as the two bytes 0x41, 0x02.
	 */
	public static short dataMode = (short) (ACC_NORMAL | MAG_NORMAL | MAG_PWR_SAVE);
	/**
	 * Static, so calibration stored by any instance is shared by all of them.
	 */
	private static final Map<SensorType, List<Number>> calibration = new HashMap<>();
	/**
	 * When true, the parameters are rewritten whatever version the ball reports, provided sdParams
	 * is set.
	 */
	public static boolean forceParamsUpdate = false;
	private final String TAG = PrefilterDelegate.class.getSimpleName();

	public PrefilterDelegate()
	{
		super(-1);
		parser = new PacketDecoder();
		shotEvents = new HashMap<>();
		flatEvents = new HashMap<>();
	}

	public PrefilterDelegate( AbstractBall ball )
	{
		super( ball, -1 );
		parser = new PacketDecoder();
		shotEvents = new HashMap<>();
		flatEvents = new HashMap<>();
	}

	/**
	 * Final step of the sequence; the value passed to didConnect is the recognizer's primary
	 * shooter height when it offers one, otherwise 0.
	 */
	private void done() {
		updateProgress(Progress.DONE);
		if (recognizer instanceof SensorTracker.ShooterSource)
			ball.didConnect(((SensorTracker.ShooterSource) recognizer).getPrimaryShooterHeight());
		else
			ball.didConnect(0L);
	}

	/**
	 * An IOException is only logged, so the caller carries on as if the open request were sent.
	 */
	private void openL2CAPChannel(PSM psm)
	{
		try {
			Log.debug(TAG, "Opening L2CAP channel!");
			getBall().getDevice().openL2CAPChannel(psm.psm);
		} catch (IOException e) {
			Log.error(TAG, "Failed to open L2CAP channel: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void calibrate(SensorType type, List<Number> data) {
		switch (type) {
			case ACCELERATION: {
				Log.debug(TAG, "Set calibration for " + type);
				calibration.put(type, data);
			}
			case MAGNETOMETER: {
				Log.debug(TAG, "Set calibration for " + type);
				calibration.put(type, data);
				break;
			}
			default:
				Log.warn(TAG, "Trying to calibrate non-supported type " + type);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (characteristic == null) {
			Log.debug(TAG, "Characteristic is null, ignoring");
			return;
		}
		/* Ignore notifications */
		Log.debug(TAG, "Notification from characteristic " + characteristic.getUuid().toString() + " ignoring");
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// The base class is informed before the status check, so it sees failed reads as well.
		super.onCharacteristicRead(gatt, characteristic, status);
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onCharacteristicRead: disconnected");
			return;
		}
		if (characteristic.getUuid().equals(SD_MODEL_VERSION)) {
			updateProgress(Progress.PRMS_VER_READ);
			// Check parameters version
			Version av;
			try {
				// A value that Version rejects becomes 0.0.0, which the check below treats as
				// needing an update.
				av = new Version(new String(characteristic.getValueAsByteArray(), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				// conversion failed, set a version of 0.0.0 so it will be updated
				av = new Version("0.0.0");
			}
			boolean needUpdate = false;
			if (forceParamsUpdate || "0.0.0".equals(av.get())) {
				Log.error(TAG, "Ball parameters invalid, update...");
				needUpdate = true;
			} else if (sdParams != null) {
				// Bytes 8 to 11 of sdParams are read little-endian; bits 24 to 27 give the start
				// and the low 24 bits give the end of the version string, both counted from byte
				// 12.
				ByteBuffer buff = ByteBuffer.wrap(Arrays.copyOfRange(sdParams, 8, 12));
				buff.order(ByteOrder.LITTLE_ENDIAN);
				int len = buff.getInt();

				// Example: len 0x02000007 selects bytes 14 up to, but not including, 19 of
				// sdParams as the bundled version text.
				String f = new String(Arrays.copyOfRange(sdParams, 12 + ((len >> 24) & 0xf),
						12 + (len & 0xffffff)), StandardCharsets.UTF_8);
				Version pv = new Version(f);

				if (av.compareTo(pv) < 0) {
					Log.debug(TAG, "Ball parameters ver: " +
							av.get() + ", app parameters ver: " + pv.get() + ", update...");
					needUpdate = true;
				} else {
					Log.debug(TAG, "Ball parameters ver (" + av.get() + ") >= app parameters ver ("
							+ pv.get() + "), skip update.");
				}
			}
			// An update also needs sdParams; without it the ball goes straight to the prefilter
			// channel even when its version is 0.0.0 or forceParamsUpdate is set.
			if (needUpdate && sdParams != null) {
				this.openL2CAPChannel(PSM.SHOT_DETECTOR_UPDATE);
			} else {
				updateProgress(Progress.PRMS_VER_CHECK_DONE);
				this.openL2CAPChannel(PSM.PREFILTER);
			}
		}
		if (characteristic.getUuid().equals(DATA_MODE)) {
			// dataMode is sent low byte first; bits above 15 do not exist in a short, so two bytes
			// hold the whole mode.
			byte[] b = new byte[2];
			b[0] = (byte) dataMode;
			b[1] = (byte) (dataMode >> 8);
			characteristic.setValue(b);
			gatt.writeCharacteristic(characteristic);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);

		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onCharacteristicWrite: disconnected");
			return;
		}

		// Once the data mode is written, the prefilter stream channel is opened.
		if (characteristic.getUuid().equals(DATA_MODE)) {
			this.openL2CAPChannel(PSM.PREFILTER);
		}
	}

	@Override
	public boolean onCharacteristicsDiscovered(BluetoothGatt gatt, BluetoothGattService service, int status) {
		// The base class runs before the status check, so it is informed of failures too.
		super.onCharacteristicsDiscovered(gatt, service, status);

		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onCharacteristicsDiscovered: disconnected");
			return false;
		}
		Log.debug(TAG, "iterating through service characteristics");

		// The two handles found here are kept across later discovery callbacks;
		// onServicesDiscovered checks them to avoid rediscovery.
		updateProgress(Progress.CHAR_DISCOVER_BEGIN);
		List<BluetoothGattCharacteristic> l = service.getCharacteristics();
		for (BluetoothGattCharacteristic c : l) {
			final UUID uuid = c.getUuid();
			if (uuid.equals(DATA_MODE)) {
				Log.debug(TAG, "Found characteristic " + DATA_MODE);
				dataModeCharacteristic = c;
			} else if (uuid.equals(SELF_TEST)) {
				Log.debug(TAG, "Found characteristic " + SELF_TEST);
			} else if (uuid.equals(WAKEUP_MODE)) {
				Log.debug(TAG, "Found characteristic " + WAKEUP_MODE);
			} else if (uuid.equals(SD_MODEL_VERSION)) {
				Log.debug(TAG, "Found characteristic " + SD_MODEL_VERSION);
				sdModelVersionCharacteristic = c;
			} else if (uuid.equals(DATA_ENCODING)) {
				Log.debug(TAG, "Found characteristic " + DATA_ENCODING);
			} else {
				Log.debug(TAG, "unknown characteristic " + c.getUuid());
			}
		}
		updateProgress(Progress.CHAR_DISCOVER_END);

		// The version read, which drives the rest of the sequence, starts only when both needed
		// characteristics were found.
		if (dataModeCharacteristic != null && sdModelVersionCharacteristic != null) {
			gatt.readCharacteristic(sdModelVersionCharacteristic);
		}

		// Always returns false, whatever was found.
		return false;
	}

	@Override
	public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		int result = super.onConnectionStateChange(gatt, status, newState);

		// 2 = connected, 0 = disconnected
		if (newState == 2) {
			// The MTU callback, onMtuChanged, is what starts service discovery, so a failed
			// request here leaves discovery unstarted from this path.
			boolean requested = gatt.requestMtu(512);
			if (requested)
				Log.debug(TAG, "Requested MTU successfully");
			else
				Log.debug(TAG, "Failed to request MTU");
		} else if (newState == 0) {
			// On disconnect any open L2CAP channel is closed; a close failure is rethrown
			// unchecked from the callback.
			try {
				if (channel != null)
					channel.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return result;
	}

	@Override
	public void onMtuChanged(BluetoothGatt gatt, int status, int mtu) {
		super.onMtuChanged(gatt, status, mtu);

		// Status is ignored
		if (gatt != null) {
			// Discovery starts after any MTU outcome because the status is not checked.
			boolean started = gatt.discoverServices();

			if (started)
				Log.debug(TAG, "Started discovering services");
			else
				Log.debug(TAG, "Failed to start discovering services");
		}
	}

	@Override
	public boolean onOpenL2CAPChannel(BluetoothDevice device, L2CAPChannel channel, int status) {
		final boolean isChannelOpen = super.onOpenL2CAPChannel(device, channel, status);
		if (!isChannelOpen) {
			Log.debug(TAG, "L2CAP open failed");
			return false;
		} else {
			Log.debug(TAG, "L2CAP open succeeded, channel: " + channel + " status: " + status);
		}
		this.channel = channel;

		// The prefilter channel becomes the data stream and finishes the sequence; any other PSM
		// is taken to be the parameter-update channel.
		if (channel.getPSM() == PSM.PREFILTER.psm) {
			channel.setInputStreamDelegate(this);
			done();
		} else {
			// do parameter update
			channel.write(sdParams);
			try {
				Thread.sleep(4500);
				this.channel.close();
				this.channel = null;
			} catch (InterruptedException | IOException e) {
				throw new RuntimeException(e);
			}
			// The prefilter channel is reopened 500 ms later on the shared timer, reporting
			// PRMS_VER_CHECK_DONE first.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer is shared by all delegates, so an exception here must not cancel it.
					try {
						Log.debug(TAG, "Prms update complete.");
						updateProgress(Progress.PRMS_VER_CHECK_DONE);
						openL2CAPChannel(PSM.PREFILTER);
					} catch (RuntimeException e) {
						Log.error(TAG, "Reopening the prefilter channel failed: " + e);
					}
				}
			}, 500);
		}
		return true;
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// A missing ball service is turned into GATT_FAILURE before the base class sees the
			// status.
			service = gatt.getService(BALL_SERVICE);
			if (service == null) {
				Log.warn(TAG, "Could not find service " + BALL_SERVICE + " retrying");
				status = BluetoothGatt.GATT_FAILURE;
			}else
				Log.debug(TAG, "onServicesDiscovered found service " + service);
		}

		super.onServicesDiscovered(gatt, status);

		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.error(TAG, "onServicesDiscovered: disconnected");
			return;
		}

		/*
		 * Recover from an issue where onServicesDiscovered() is triggered
		 * again but the device is already connected and has the proper
		 * services discovered.
		 */
		if (dataModeCharacteristic == null && sdModelVersionCharacteristic == null) {
			updateProgress(Progress.SERVICES_DISCOVERED);
			gatt.discoverCharacteristics(service, CHARACTERISTICS);
		} else {
			Log.warn(TAG, "Trying to start characteristic discovery again");
		}
	}

	@Override
	public void read(byte[] arr) {
		ball.didReceiveData();
		try {
			parser.decode(arr, (header, packet) -> {
				int start;
				int end;
				int mStart = -1;
				if (header.getType() == HeaderType.SHOT_COMPLETE) {
					// Both entries are removed even if only one exists, so an incomplete pair is
					// dropped at completion.
					BufferGroup shotPacket = shotEvents.remove(header.getValue());
					BufferGroup flatPacket = flatEvents.remove(header.getValue());

					if (shotPacket != null && flatPacket != null) {
						List<Integer> tan = new ArrayList<>(), rad = new ArrayList<>(), magXl = new ArrayList<>(),
								rawX = new ArrayList<>(), rawY = new ArrayList<>(),
								tot = new ArrayList<>(), rawZ = new ArrayList<>(), magYl = new ArrayList<>(),
								magZl = new ArrayList<>(), rawXAfter = new ArrayList<>(), rawYAfter = new ArrayList<>(),
								rawZAfter = new ArrayList<>(), totAfter = new ArrayList<>();

						// -127 is sent in the header when the flat packet carries no RSSI buffer.
						int rssi = -127;

						// start is the header value used as the sample index; end stays equal to
						// start unless an RSSI buffer supplies an offset.
						end = start = header.getValue();

						for (Map.Entry<SampleKey, SensorBuffer> x : shotPacket.getBuffers().entrySet()) {
							SampleKey key = x.getKey();
							SensorBuffer b = x.getValue();
							if (key.getType() == SampleKey.SensorType.ACC_TAN) {
								tan = b.getValues();
							} else if (key.getType() == SampleKey.SensorType.ACC_RAD) {
								rad = b.getValues();
							} else if (key.getType() == SampleKey.SensorType.ACC_X) {
								rawX = b.getValues();
							} else if (key.getType() == SampleKey.SensorType.ACC_Y) {
								rawY = b.getValues();
							} else if (key.getType() == SampleKey.SensorType.ACC_Z) {
								rawZ = b.getValues();
							}

						}

						// Offset of the first total-acceleration sample relative to start.
						int totOffset = 0;
						for (Map.Entry<SampleKey, SensorBuffer> x : flatPacket.getBuffers().entrySet()) {
							SampleKey key = x.getKey();
							SensorBuffer b = x.getValue();
							if (key.getType() == SampleKey.SensorType.ACC_TOT) {
								tot = b.getValues();
								totOffset = key.getOffset();
							} else if (key.getType() == SampleKey.SensorType.MAG_X) {
								magXl = b.getValues();
								// Any one magnetometer axis sets mStart; it stays -1 when none is
								// present.
								mStart = start + key.getOffset();
							} else if (key.getType() == SampleKey.SensorType.MAG_Y) {
								magYl = b.getValues();
								mStart = start + key.getOffset();
							} else if (key.getType() == SampleKey.SensorType.MAG_Z) {
								magZl = b.getValues();
								mStart = start + key.getOffset();
							} else if (key.getType() == SampleKey.SensorType.RSSI) {
								end = start + key.getOffset();
								rssi = (Integer) b.getValues().get(0);
							}
						}

						for (Map.Entry<SampleKey, SensorBuffer> x : packet.getBuffers().entrySet()) {
							SampleKey key = x.getKey();
							SensorBuffer b = x.getValue();
							if (key.getType() == SampleKey.SensorType.ACC_TOT) {
								totAfter = b.getValues();
							} else if (key.getType() == SampleKey.SensorType.ACC_X) {
								rawXAfter = b.getValues();
							} else if (key.getType() == SampleKey.SensorType.ACC_Y) {
								rawYAfter = b.getValues();
							} else if (key.getType() == SampleKey.SensorType.ACC_Z) {
								rawZAfter = b.getValues();
							}
						}

						List<SensorPacket> dl = new ArrayList<>();
						// The header carries start, end and rssi, plus mStart only when
						// magnetometer data exists, so its length is 3 or 4.
						dl.add(new SensorPacket(DataType.HEADER,
								mStart != -1 ? new float[] { start, end, rssi, mStart }:
										new float[] { start, end, rssi},
								0));

						final int rawXlen = rawX.size();
						final int tanLen = tan.size();
						// tangential/radial samples precede the xyz samples
						for (int i = 0; i < tanLen; ++i) {
							dl.add(new SensorPacket(DataType.TAN_RAD,
									new float[] {tan.get(i), rad.get(i)},
									start - rawXlen - tanLen + 1 + i));
						}

						// rawY and rawZ are read at every index of rawX, so they must be at least
						// as long.
						for (int i = 0; i < rawXlen; ++i) {
							dl.add(new SensorPacket(DataType.XYZ,
									new float[] {rawX.get(i), rawY.get(i), rawZ.get(i)},
									start - rawXlen + 1 + i));
						}

						// Total samples are spaced every 5 indexes; with totOffset -40 they fall
						// at 960, 965 and so on for start 1000.
						for (int i = 0; i < tot.size(); ++i) {
							dl.add(new SensorPacket(DataType.TOT, new float[] { tot.get(i) },
									start + totOffset + i * 5));
						}

						final int rawXAlen = rawXAfter.size();
						// Post-shot samples come from the completing packet itself and start right
						// after end.
						for (int i = 0; i < rawXAlen; ++i) {
							dl.add(new SensorPacket(
									DataType.XYZ,
									new float[] {rawXAfter.get(i), rawYAfter.get(i), rawZAfter.get(i)},
									end + 1 + i));
						}

						for (int i = 0; i < totAfter.size(); ++i) {
							// Post-shot totals are indexed after the post-shot XYZ block, one per
							// index.
							dl.add(new SensorPacket(DataType.TOT, new float[] { totAfter.get(i) }, end + 1
									+ rawXAlen + i));
						}

						final int magXlen = magXl.size();
						for (int i = 0; i < magXlen; ++i) {
							final float[] f;
							// The transformer receives each axis narrowed to a short; without it
							// values pass through unchanged.
							if (magDataTransformer != null){
								short[] data = new short[3];
								data[0] = magXl.get(i).shortValue();
								data[1] = magYl.get(i).shortValue();
								data[2] = magZl.get(i).shortValue();
								f = magDataTransformer.transform(data);
							} else{
								f = new float[] { magXl.get(i), magYl.get(i),
										magZl.get(i)};
							}
							// Magnetometer samples are spaced every 8 indexes from mStart.
							dl.add(new SensorPacket(DataType.MAG, f, mStart + i * 8));
						}

						Log.info(TAG, "shot complete, b=" + header.getValue() + ", e=" + end + ", mb=" + mStart + ", magl=" + magXlen );
						if (recognizer != null) {
							// All samples reach the recognizer in one call, under the ball's id.
							recognizer.didReceiveData(ball.getId(), dl.toArray(new SensorPacket[0]));
						} else {
							Log.warn(TAG, "Recognizer not set");
						}
					} else {
						Log.info(TAG, "shot incomplete, b=" + header.getValue());
					}
				} else {
					// Frames of other types are neither stored nor forwarded.
					if (header.getType() == HeaderType.SHOT) {
						shotEvents.put(header.getValue(), packet);
					} else if (header.getType() == HeaderType.FLAT_END) {
						flatEvents.put(header.getValue(), packet);
					}
					Log.info(TAG, "shot incomplete, b=" + header.getValue());
				}

				return true;
			});
		} catch (BufferUnderflowException e) {
            Log.debug(TAG, "Data packet is malformed!");
        }
	}

	private void updateProgress(Progress progress) {
		super.updateProgress(progress.getProgress(), progress.getStage());
	}

	@Override
	public byte[] getBuffer() {
		// The same array is handed out each time, so its contents are only valid until the next
		// read.
		return defaultBuffer;
	}

	@Override
	public int getLength(byte[] buffer, int offset, int count) {
		// No length framing is applied; every byte received is passed to read.
		return count; // skip length decode, send all bytes to read
	}

	@Override
	public int getTimeoutLimit() {
		// Returns the static connectionTimeout, so changing that field affects every instance.
		return connectionTimeout;
	}
}
