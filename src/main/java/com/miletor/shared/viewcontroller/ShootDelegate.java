/*
 * Holds the shared state of a shooting session: session identity and flags, timing, balls with
 * their statuses, shooters, friends, shots and calibration ids, plus the services the session
 * uses. Most members are plain accessors that store or return references without copying, so
 * callers that receive a collection share it with this object. Attaching a view delegate or ball
 * delegate immediately pushes the current state to it through its update callbacks. Assigning a
 * friend module loads its friends and announces the change.
 */
package com.miletor.shared.viewcontroller;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.model.Player;
import com.miletor.shared.modules.FriendModule;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.services.SoundService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import recognition.SensorTracker;

public abstract class ShootDelegate implements AbstractShootDelegate {

    AbstractShootDelegate.BallDelegate ballDelegate;
    com.miletor.shared.equipment.BallManager ballManager;
    AbstractShootDelegate.Delegate delegate;
    EventService eventService;
    FriendModule friendsModule;
    String guestName;
    PersistenceService persistenceService;

    AbstractShootDelegate.Shot previousShot;
    java.util.UUID sessionUUID;
    SettingsService settingsService;
    SensorTracker.ShooterSource shooterClassifier;
    SoundService soundService;
    List<String> balls;
    /**
     * Starts as a ConcurrentHashMap, which tolerates updates while logBallStatuses reads it.
     * setBallStatus may replace it with a map that does not.
     */
    Map<String, AbstractShootDelegate.Status> ballStatus;
    List<String> shooters;
    List<Player> friends;
    long sessionStartTime;
    long duration;
    int timer;
    boolean isJoinedSession;
    boolean isResumedSession;
    boolean isGuestOnlySession;
    boolean isNewSessionAllowed;
    boolean isBackground;

    boolean isDfuInProgress;
    /**
     * A plain HashMap keyed by string, which setShots replaces wholesale.
     */
    Map<String, AbstractShootDelegate.Shot> shots;
    State state;
    Map<String, String> calibrationIds;
    /**
     * Boxed, so setSpotsCompleted can store null even though the constructor starts it at false.
     */
    Boolean isSpotsCompleted;
    boolean isBackgroundSet;

    /**
     * Starts with empty mutable collections, every flag false except isNewSessionAllowed, zero
     * times and timer, and the UNINITIALIZED state. sessionUUID, guestName, previousShot, the
     * delegates and the services stay null until their setters run.
     */
    public ShootDelegate() {
        balls= new ArrayList<>();
        ballStatus= new ConcurrentHashMap<>();
        shooters= new ArrayList<>();
        friends= new ArrayList<>();
        sessionStartTime= 0;
        duration= 0;
        timer= 0;
        isJoinedSession = false;
        isResumedSession = false;
        isGuestOnlySession = false;
        isNewSessionAllowed= true;
        isBackground= false;
        isDfuInProgress= false;
        shots = new HashMap<>();
        state= State.UNINITIALIZED;
        calibrationIds= new HashMap<>();
        isSpotsCompleted= false;

        isBackgroundSet= false;
    }

    /**
     * Compares each recorded ball status with the state the ball manager reports for that ball and
     * logs any mismatch; nothing is changed. setBallManager must have been called first.
     */
    public void logBallStatuses() {
        // Iterates a snapshot of the keys, so entries added meanwhile are not visited and do not
        // disturb the loop. A key removed after the snapshot yields a null status and is skipped
        // below.
        new ArrayList<>(ballStatus.keySet())
            .forEach(key -> {
                Equipment equipment= getBallManager().findEquipment(key);

                if (equipment == null) {
                    return;
                }

                Status status = ballStatus.get(key);

                if (status == null) {
                    return;
                }

                // Only codes up to 3 are compared with the equipment state. For example, status 2
                // against state 1 logs a mismatch, while status 5 is never checked.
                if (status.status <= 3) {
                    if (equipment.getState() != status.status) {
                        com.miletor.shared.util.Log.d(getTag(), "Status(" + status.status + ") for ball " + key + " doesn't match OS state(" + equipment.getState() + ")");
                    }
                }
            });
    }

    /**
     * Passing null detaches the delegate. A non-null delegate gets updateBalls right away, so it
     * starts from the current ball list.
     */
    public void setBallDelegate(AbstractShootDelegate.BallDelegate ballDelegate) {
        com.miletor.shared.util.Log.debug(getTag(), "Set ball delegate to " + (ballDelegate == null ? "null" : ballDelegate.getClass().getSimpleName()) + ", is background: " + isBackground());

        this.ballDelegate = ballDelegate;

        if (ballDelegate != null) {
            ballDelegate.updateBalls();
        }
    }
    public void setDelegate(AbstractShootDelegate.Delegate delegate) {
        com.miletor.shared.util.Log.debug(getTag(), "Set delegate to " + (delegate == null ? "null" : delegate.getClass().getSimpleName()) + ", is background: " + isBackground());

        this.delegate = delegate;

        // Brings a newly attached delegate up to date in a fixed order: state, balls, shots,
        // timer, shooters, then friends.
        if (delegate != null) {
            delegate.updateState();
            delegate.updateBalls();
            delegate.updateShots();
            delegate.updateTimer();
            delegate.updateShooters();
            delegate.updateFriends();
        }
    }

    /**
     * Needs a non-null module, because its friends are read at once. The module's list replaces
     * the current friends before onFriendsChanged runs.
     */
    public void setFriendsModule(FriendModule friendsModule) {
        this.friendsModule = friendsModule;

        setFriends(getFriendsModule().getFriends());

        onFriendsChanged();
    }

    /**
     * A null classifier throws NullPointerException in the log call, before the field changes.
     */
    @Override
    public void setShooterClassifier(SensorTracker.ShooterSource shooterClassifier) {
        com.miletor.shared.util.Log.debug(getTag(), "Set shooter classifier to " + shooterClassifier.getClass().getSimpleName());

        this.shooterClassifier = shooterClassifier;
    }

    @Override
    public AbstractShootDelegate.BallDelegate getBallDelegate() {
        return ballDelegate;
    }

    @Override
    public BallManager getBallManager() {
        return ballManager;
    }

    /**
     * Returns the live map rather than a copy; the collection getters below behave the same way.
     */
    @Override
    public Map<String, AbstractShootDelegate.Status> getBallStatus() {
        return ballStatus;
    }

    @Override
    public List<String> getBalls() {
        return balls;
    }
    @Override
    public Map<String, String> getCalibrationIds() {
        return calibrationIds;
    }

    @Override
    public Delegate getDelegate() {
        return delegate;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public EventService getEventService() {
        return eventService;
    }

    @Override
    public List<Player> getFriends() {
        return friends;
    }

    @Override
    public FriendModule getFriendsModule() {
        return friendsModule;
    }

    @Override
    public PersistenceService getPersistenceService() {
        return persistenceService;
    }

    @Override
    public Shot getPreviousShot() {
        return previousShot;
    }

    @Override
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    @Override
    public UUID getSessionUUID() {
        return sessionUUID;
    }

    @Override
    public SettingsService getSettingsService() {
        return settingsService;
    }

    @Override
    public SensorTracker.ShooterSource getShooterClassifier() {
        return shooterClassifier;
    }

    @Override
    public List<String> getShooters() {
        return shooters;
    }

    @Override
    public Map<String, AbstractShootDelegate.Shot> getShots() {
        return shots;
    }

    @Override
    public SoundService getSoundService() {
        return soundService;
    }

    @Override
    public Boolean getSpotsCompleted() {
        return isSpotsCompleted;
    }

    @Override
    public AbstractShootDelegate.State getState() {
        return state;
    }

    public int getTimer() {
        return timer;
    }

    @Override
    public boolean isBackground() {
        return isBackground;
    }

    @Override
    public boolean isBackgroundSet() {
        return isBackgroundSet;
    }

    @Override
    public boolean isGuestOnlySession() {
        return isGuestOnlySession;
    }

    @Override
    public boolean isJoinedSession() {
        return isJoinedSession;
    }

    @Override
    public boolean isResumedSession() {
        return isResumedSession;
    }

    /**
     * Does nothing here, so authorization leaves this object's state untouched unless overridden.
     */
    @Override
    public void onAuthorized(Player player) {}

    public void setBallManager(com.miletor.shared.equipment.BallManager ballManager) {
        this.ballManager = ballManager;
    }

    public void setBallStatus(Map<String, AbstractShootDelegate.Status> ballStatus) {
        this.ballStatus = ballStatus;
    }

    public void setBalls(List<String> balls) {
        this.balls = balls;
    }

    @Override
    public void setCalibrationIds(Map<String, String> calibrationIds) {
        this.calibrationIds = calibrationIds;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    public void setFriends(List<com.miletor.shared.model.Player> friends) {
        this.friends = friends;
    }

    @Override
    public void setGuestOnlySession(boolean guestOnlySession) {
        isGuestOnlySession = guestOnlySession;
    }

    /**
     * Declared native, so its body comes from a library bound through JNI. Calling it before that
     * library is loaded throws UnsatisfiedLinkError.
     */
    public native void setIsBackground(boolean value);

    @Override
    public void setJoinedSession(boolean joinedSession) {
        isJoinedSession = joinedSession;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    @Override
    public void setPreviousShot(Shot previousShot) {
        this.previousShot = previousShot;
    }

    @Override
    public void setResumedSession(boolean resumedSession) {
        isResumedSession = resumedSession;
    }

    @Override
    public void setSessionStartTime(long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    @Override
    public void setSessionUUID(UUID sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    public void setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public void setShooters(List<String> shooters) {
        this.shooters = shooters;
    }

    @Override
    public void setShots(Map<String, AbstractShootDelegate.Shot> shots) {
        this.shots = shots;
    }

    public void setSoundService(SoundService soundService) {
        this.soundService = soundService;
    }

    @Override
    public void setSpotsCompleted(Boolean spotsCompleted) {
        isSpotsCompleted = spotsCompleted;
    }

    /**
     * Stores the state as given. Nothing here checks the transition or calls the delegate's
     * updateState.
     */
    @Override
    public void setState(AbstractShootDelegate.State state) {
        this.state = state;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }
}
