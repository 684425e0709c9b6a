/*
 * Models a ball reached over a Bluetooth LE connection, with its behaviour split between the
 * subclass-supplied current BallMode, which holds a numeric state, and a mode delegate built
 * reflectively in the constructor. connect moves the mode state to 1 and disconnect moves it from
 * 2 to 3, while getState reports 0 when there is no mode. didConnect starts a repeating Timer
 * whose task runs on the Timer's own thread; it fires an EQUIPMENT_TIMEDOUT event and disconnects
 * when no packet has been seen within the delegate's timeout. The event service and shot
 * recognizer given to this ball are forwarded to the delegate, so the delegate must be installed
 * before they are set.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.model.BallMode;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventService;
import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import recognition.SensorTracker;

public abstract class ConnectionOrientedBLEBall extends AbstractBall {

    private static final String TAG =
            ConnectionOrientedBLEBall.class.getSimpleName();

    /**
     * Fixed to SensorTracker.EventMode.RESERVED in the constructor and returned unchanged by
     * getMode.
     */
    private final SensorTracker.Mode mMode;
    protected int rssi;
    /**
     * Starts at the constructor value and is overwritten whenever the delegate's battery callback
     * in getBatteryLevel runs.
     */
    protected int batteryLevel;

    /**
     * Repeating no-data watchdog created by didConnect, replaced on each connection and cancelled
     * by disconnect or by its own task.
     */
    protected Timer timer;
    protected int selfTest;

    /**
     * Wall-clock time of the last disconnect that returned true, or Long.MIN_VALUE when none is
     * recorded or after didDisappear.
     */
    long disconnectTime = Long.MIN_VALUE;

    public ConnectionOrientedBLEBall(String id,
                  Class<? extends AbstractBallModeDelegate> modeDelegate,
                  int major,
                  int minor,
                  String bluetoothAddress,
                  int selfTest,
                  int batteryLevel,
                  int rssi,
                  EventService eventService)
    {
        super(id, major, minor, bluetoothAddress);
        this.rssi = rssi;
        this.batteryLevel = batteryLevel;
        this.selfTest = selfTest;

        mMode = SensorTracker.EventMode.RESERVED;

        AbstractBallModeDelegate delegate = null;

        try {
            // getConstructor finds only a public constructor taking exactly AbstractBall; if none
            // exists, or it throws, the failure is rethrown unchecked and the ball is never built.
            delegate = modeDelegate
                    .getConstructor(AbstractBall.class)
                    .newInstance(this);

            // getCurrentBallMode is abstract and runs here before the subclass's own field
            // initializers, so the subclass must return a usable mode at this point.
            getCurrentBallMode().setDelegate(delegate);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Runs only after the delegate is attached, so the override below also forwards the
        // service to the delegate.
        this.setEventService(eventService);
    }

    public abstract BallMode getCurrentBallMode();

    @Override
    public boolean connect() {
        // A refusal from the superclass leaves the mode state untouched.
        if(!super.connect()) return false;
        // A mode already in state 1 or 2 is refused, so a repeated connect does nothing; any other
        // state, such as 0 or 3, moves to 1.
        if (Arrays.asList(2, 1).contains(getCurrentBallMode().getState())) {
            Log.warn(TAG, "Can't connect " + getId() + ", already in state: " + getCurrentBallMode().getState());
            return false;
        }
        getCurrentBallMode().setState(1);
        return true;
    }

    /**
     * Called when the connection has been established. Starts a periodic
     * check that disconnects the ball when no data has arrived within the
     * delegate's timeout limit.
     */
    @Override
    public void didConnect(long connectTime) {
        super.didConnect(connectTime);

        // 240000 ms (four minutes) is used only when there is no mode or no delegate; a negative
        // limit from the delegate turns the watchdog off entirely.
        int timeoutLimit = 240000;
        BallMode ballMode = getCurrentBallMode();
        if (ballMode != null) {
            AbstractBallModeDelegate delegate = ballMode.getDelegate();
            if (delegate != null) {
                timeoutLimit = delegate.getTimeoutLimit();
            }
        }

        if (timeoutLimit < 0) {
            Log.debug(TAG, "No data timeout to set.");
            return;
        }
        Log.debug(TAG, "Set data timeout to " + timeoutLimit);

        // Cancelling any earlier watchdog keeps a reconnect from leaving two timers running.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // The first check runs timeoutLimit ms after connecting and then every timeoutLimit ms,
        // but each run rereads the delegate's limit for the comparison. For example, with 240000
        // and last contact 300000 ms ago the ball times out, while at 100000 ms it waits for the
        // next run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long elapsed = now - getLastContactTimeInMillis();
                // A removed delegate stops the watchdog for good.
                if (getCurrentBallMode().getDelegate() == null) {
                    timer.cancel();
                    return;
                }
                if (elapsed < getCurrentBallMode().getDelegate().getTimeoutLimit()) {
                    return;
                }
                // A ball already in state 0 or 1 is not timed out; the watchdog just stops.
                if ((getState() == 0) || (getState() == 1)) {
                    timer.cancel();
                    return;
                }

                Log.debug(TAG, "Ball hasn't received any data for " + elapsed + " milliseconds, disconnecting, ball state " + getState());
                // The event carries the ball id, address, type, last contact time and the time of
                // this check; disconnect then cancels this same timer.
                Map<String, Object> extras = new HashMap<>();
                extras.put("com.miletor.shared.equipment.extra.EQUIPMENT", id);
                extras.put("com.miletor.shared.equipment.extra.BLE", ConnectionOrientedBLEBall.this.getAddress());
                extras.put("com.miletor.shared.equipment.extra.TYPE",  ConnectionOrientedBLEBall.this.getType());
                extras.put("com.miletor.shared.equipment.action.PACKET_RECEIVE_TIME", ConnectionOrientedBLEBall.this.getLastContactTimeInMillis());
                extras.put("com.miletor.shared.equipment.extra.TIME", now);
                Event timeoutEvent = ConnectionOrientedBLEBall.this.eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.EQUIPMENT_TIMEDOUT", extras);
                ConnectionOrientedBLEBall.this.eventService.fireEvent(timeoutEvent);
                disconnect();
            }
        }, timeoutLimit, timeoutLimit);
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // Forgets the last disconnect time once the ball is no longer seen.
        disconnectTime = Long.MIN_VALUE;
    }

    @Override
    public boolean disconnect() {
        // The superclass is told and the watchdog cancelled even when the state check below then
        // returns false.
        super.disconnect();
        if (timer != null) {
            timer.cancel();
        }

        int state = getState();

        // States 0 and 3 count as not connected, and returning here leaves disconnectTime
        // unchanged.
        if ((state == 0) || (state == 3)) {
            Log.debug(TAG, "Tried to disconnect a non-connected ball");
            return false;
        }

        // Only state 2 moves to 3; a ball in state 1 returns true with its state unchanged.
        if(getCurrentBallMode().getState() == 2) {
            getCurrentBallMode().setState(3);
        }

        disconnectTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean equals(Object o) {

        // Beyond the superclass's equality, both balls need a delegate of exactly the same runtime
        // class, so a subclass of the other's delegate class does not match.
        if (!super.equals(o)) {
            return false;
        }

        if (!(o instanceof ConnectionOrientedBLEBall)) {
            return false;
        }

        ConnectionOrientedBLEBall other = (ConnectionOrientedBLEBall) o;

        AbstractBallModeDelegate delegate = getCurrentBallMode().getDelegate();
        AbstractBallModeDelegate otherDelegate = other.getCurrentBallMode().getDelegate();

        if (delegate == null || otherDelegate == null) {
            return false;
        }

        if (delegate.getClass() != otherDelegate.getClass()) {
            return false;
        }

        return true;
    }

    public int getBatteryLevel() {

        AbstractBallModeDelegate delegate = getCurrentBallMode().getDelegate();

        // Only delegates that can query battery status start a refresh. The value returned is the
        // one held at return time, so a reading the callback delivers later shows up on the next
        // call.
        if (delegate instanceof AbstractBallModeDelegate.BatteryStatusQueryable) {
            ((AbstractBallModeDelegate.BatteryStatusQueryable) delegate)
                    .getBatteryStatus(getGatt(), (batteryLevel) -> {
                        Log.debug(TAG, "Updated battery status to " + batteryLevel);
                        this.batteryLevel = batteryLevel;
                    });
        }
        return batteryLevel;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int getState() {
        // A missing mode reads as state 0, which the watchdog and disconnect treat as not
        // connected.
        if (getCurrentBallMode() == null) {
            return 0;
        }
        return getCurrentBallMode().getState();
    }

    public boolean isStreamingDelegate() {
        if (this.getCurrentBallMode() == null) {
            return false;
        }
        AbstractBallModeDelegate delegate = getCurrentBallMode().getDelegate();
        // False also when the delegate is null, because instanceof fails on null.
        return (delegate instanceof AbstractBallModeDelegate.Streamable);
    }

    protected abstract BluetoothGatt getGatt();

    protected void sendNoCalibration() {
        // Without a service it only warns; otherwise it fires EQUIPMENT_NO_CALIBRATION in the
        // SESSION category with id, address, type and current time.
        if (eventService == null) {
            Log.warn(TAG, "Event service not set, can't send no calibration notification");
            return;
        }
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("com.miletor.shared.equipment.extra.EQUIPMENT", getId());
        extras.put("com.miletor.shared.equipment.extra.BLE", getAddress());
        extras.put("com.miletor.shared.equipment.extra.TYPE",  getType());
        extras.put("com.miletor.shared.equipment.extra.TIME", System.currentTimeMillis());
        Event event = eventService.createEvent("com.miletor.shared.equipment.category.SESSION", "com.miletor.shared.equipment.action.EQUIPMENT_NO_CALIBRATION", extras);
        eventService.fireEvent(event);
    }

    @Override
    public void setEventService(EventService eventService) {
        // The service is stored on the ball even when no mode or delegate exists yet to receive
        // it.
        super.setEventService(eventService);

        if (getCurrentBallMode() == null) {
            return;
        }
        if (getCurrentBallMode().getDelegate() == null) {
            return;
        }

        getCurrentBallMode().getDelegate().setEventService(eventService);
    }

    public void setModeDelegate(AbstractBallModeDelegate delegate) {
        // The delegate must be non-null; it gets the current recognizer and this ball before
        // replacing the mode's delegate, but it is not given the event service here.
        delegate.setRecognizer(this.recognizer);
        delegate.setBall(this);
        getCurrentBallMode().setDelegate(delegate);
    }

    @Override
    public void setShotRecognizer(SensorTracker shotRecognizer) {
        super.setShotRecognizer(shotRecognizer);
        // Needs a current mode with a delegate, else a NullPointerException is thrown after the
        // superclass has already stored the recognizer.
        getCurrentBallMode().getDelegate().setRecognizer(shotRecognizer);
    }

    @Override
    public void processEvent(String ballId, byte[] uuid, SensorTracker.Event2 event, long time, float value) {
        super.processEvent(ballId, uuid, event, time, value);
    }

    @Override
    public SensorTracker.Mode getMode() {
        return mMode;
    }
}
