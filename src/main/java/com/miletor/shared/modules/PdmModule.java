/*
 * Fits a regression of shot distance on flight time and velocity and stores the fitted parameters
 * on the session owner's player record. updatePdm and refreshPdm fit on the velocities already
 * stored on a session's shots. reprocessPdm first recomputes each usable shot's velocity with the
 * classifier. calculatePdm places the valid shots between the fixed rows of coefficientsA and
 * coefficientsB, and solveRegression builds and normalizes the design matrix. deliverPdm flattens
 * the result and either passes it to the callback or persists it through storePdmForPlayer. The
 * persistence service and classifier come from setters on the shared instance.
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.PdmData;
import com.miletor.shared.model.Player;
import com.miletor.shared.model.Session;
import com.miletor.shared.model.Shot;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.util.Log;

import recognition.SensorTracker.VelocityModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

public class PdmModule {
    private static String TAG = "m7";

    /**
     * Holds one fit: the least-squares coefficients from MathUtil plus the per-column mu and sigma
     * used to normalize the design matrix. mu and sigma always have 7 entries, and index 0 belongs
     * to the intercept column.
     */
    class PdmResult {
        double[] coefficients;
        double[] mu;
        double[] sigma;
    }

    /**
     * Receives the flattened coefficients, mu and sigma, or null when the fit is missing or the
     * owner does not match exactly one player.
     */
    public interface PdmCallback {
        void onResult(List<Double> result);
    }

    // Fixed sample rows added to every fit: [0] flight time, [1] velocity, [3] distance
    private static final double[][] coefficientsA = new double[][]{
            {0.33327, 4.7544, 1.8151, 0.17105},
            {0.31623, 4.4005, 1.9908, 0.47484},
            {0.31616, 4.3178, 1.9739, 0.33969},
            {0.25857, 4.5686, 1.9505, 0.10394},
            {0.085114, 11.595, 1.9671, 0.46541},
            {0.33893, 4.6763, 1.8447, 0.28056},
            {0.14358, 8.1081, 1.8571, 0.45084},
            {0.059756, 16.235, 1.9572, 0.44391},
            {0.30608, 4.443, 1.9688, 0.40097},
            {0.28349, 4.8805, 1.8454, 0.12014},
            {0.053161, 16.828, 1.9479, 0.24666},
            {0.22129, 5.3548, 1.8791, 0.14413},
            {0.24112, 5.0794, 1.9038, 0.26842},
            {0.12092, 8.2968, 1.9108, 0.26999},
            {0.19341, 6.7193, 1.7619, 0.27756},
            {0.15464, 6.09, 2.0499, 0.41055},
            {0.203, 6.134, 1.8342, 0.33419},
            {0.075336, 12.632, 1.9289, 0.30808},
            {0.21686, 5.465, 1.9639, 0.49739},
            {0.1341, 6.9761, 1.9506, 0.10727},
            {0.25387, 4.8638, 1.9327, 0.31984},
            {0.18642, 5.371, 1.9861, 0.23686},
            {0.11819, 8.2258, 1.9077, 0.13408},
            {0.32177, 4.4928, 1.8931, 0.1582},
            {0.22369, 4.8281, 1.9925, 0.27901},
            {0.068128, 12.739, 1.9613, 0.17431},
            {0.17148, 6.5852, 1.9407, 0.49316},
            {0.064669, 15.36, 1.8718, 0.24871},
            {0.27172, 5.1711, 1.8592, 0.42804},
            {0.32946, 4.5811, 1.8585, 0.10271},
            {0.21386, 5.3491, 1.9461, 0.36729},
            {0.26183, 4.8316, 1.9039, 0.2178},
            {0.168, 6.3314, 1.9093, 0.24226},
            {0.11579, 9.2308, 1.8297, 0.14982},
            {0.33808, 4.3195, 1.9519, 0.33011},
            {0.27746, 4.8015, 1.9049, 0.32675},
            {0.057693, 18.078, 1.8665, 0.38244},
            {0.051747, 20.429, 1.8452, 0.3636},
            {0.15311, 6.7782, 1.9044, 0.20824},
            {0.24588, 5.5349, 1.8624, 0.48856},
            {0.20003, 6.1821, 1.8646, 0.42811},
            {0.30277, 5.0029, 1.8572, 0.48474},
            {0.12531, 8.7854, 1.8516, 0.33492},
            {0.1872, 5.7773, 1.9015, 0.10138},
            {0.1135, 9.0824, 1.8594, 0.15954},
            {0.14305, 7.3518, 1.8872, 0.23936},
            {0.18385, 6.5321, 1.8885, 0.47725},
            {0.1908, 5.8427, 1.9628, 0.44913},
            {0.32124, 4.7093, 1.8601, 0.30694},
            {0.06411, 14.812, 1.9149, 0.27621}};

    private static final double[][] coefficientsB = new double[][]{
            {1.6047, 17.03, 1.5098, 11.872},
            {1.6439, 16.822, 1.8586, 11.778},
            {1.5558, 16.466, 1.6395, 11.951},
            {1.4881, 17.724, 1.7828, 11.791},
            {1.5901, 18.65, 1.8091, 11.462},
            {1.4217, 17.979, 1.8914, 11.946},
            {1.5971, 15.16, 1.876, 11.824},
            {1.4634, 16.895, 1.7067, 12.207},
            {1.4981, 17.679, 1.6433, 12.078},
            {1.561, 16.193, 1.8364, 11.658},
            {1.4436, 17.449, 1.8122, 12.253},
            {1.4586, 18.311, 1.8097, 11.627},
            {1.2971, 17.649, 1.8223, 11.373},
            {1.4922, 17.934, 1.7472, 12.504},
            {1.4237, 17.042, 1.7815, 12.178},
            {1.4685, 17.307, 1.9333, 11.802},
            {1.4202, 16.256, 1.7992, 11.828},
            {1.5722, 15.46, 1.8386, 12.065},
            {1.6317, 19.872, 1.6174, 12.13},
            {1.5245, 17.13, 1.8935, 12.073},
            {1.5606, 17.185, 1.9057, 11.921},
            {1.543, 17.048, 1.6003, 11.604},
            {1.3862, 16.76, 2.0007, 12.332},
            {1.5147, 15.507, 1.722, 11.905},
            {1.7461, 17.485, 1.7818, 11.962},
            {1.6415, 16.429, 1.8039, 11.922},
            {1.4537, 18.278, 1.8942, 11.889},
            {1.4418, 17.315, 1.8757, 11.675},
            {1.4545, 16.768, 1.8574, 12.177},
            {1.3568, 15.656, 1.7882, 12.356},
            {1.5113, 16.928, 1.6646, 12.074},
            {1.6468, 17.195, 1.953, 12.459},
            {1.6059, 16.014, 1.7634, 12.163},
            {1.7651, 16.647, 1.8345, 12.243},
            {1.6032, 18.128, 1.7573, 12.124},
            {1.4896, 17.241, 1.8348, 11.707},
            {1.5297, 16.278, 1.7393, 11.997},
            {1.289, 18.258, 1.8819, 12},
            {1.5402, 15.692, 1.705, 12.147},
            {1.4703, 16.116, 1.9696, 11.923},
            {1.457, 17.537, 1.9536, 12.195},
            {1.5414, 16.515, 1.8284, 12.069},
            {1.3516, 17.143, 1.7564, 11.703},
            {1.7135, 16.92, 1.7668, 11.674},
            {1.4636, 14.975, 1.8946, 12.422},
            {1.4208, 16.791, 1.9843, 12.248},
            {1.5723, 18.156, 1.7841, 11.989},
            {1.6228, 19.314, 1.8383, 12.039},
            {1.3037, 16.587, 1.7727, 11.852},
            {1.4171, 17.903, 1.6699, 12.194}};

    /**
     * A shot enters the fit only if distance, velocity and flight time are all non-null and not
     * NaN, and the shot is not marked ignored. A null ignored flag counts as not ignored.
     */
    private static boolean hasValidMeasurements(Shot shot) {
        return shot.getDistance() != null &&
                !Double.isNaN(shot.getDistance()) &&
                shot.getVelocity() != null &&
                !Double.isNaN(shot.getVelocity()) &&
                shot.getFlightTime() != null &&
                !Double.isNaN(shot.getFlightTime()) &&
                (shot.getIgnored() == null ||
                (shot.getIgnored() != null && !shot.getIgnored()));
    }

    /**
     * The E getters serve coefficientsA and the F getters serve coefficientsB, but each pair
     * returns the same column, so both tables are read with one layout. Column 2 is never read.
     */
    private static double getDistanceTermE(double[] coeffs) {return coeffs[3];}
    private static double getDistanceTermF(double[] coeffs) {return coeffs[3];}
    private static double getVelocityTermE(double[] coeffs) {return coeffs[1];}
    private static double getVelocityTermF(double[] coeffs) {return coeffs[1];}
    private static double getFlightTermE(double[] coeffs) {return coeffs[0];}
    private static double getFlightTermF(double[] coeffs) {return coeffs[0];}

    private static PdmModule instance;
    protected PersistenceService persistenceService;
    protected VelocityModel velocityClassifier;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls build only one.
     * Its persistence service and classifier stay null until the setters run.
     */
    public static synchronized PdmModule getInstance() {
        if (PdmModule.instance == null) {
            PdmModule.instance = new PdmModule();
        }
        return PdmModule.instance;
    }

    /**
     * Persists the fit only when the owner lookup returned exactly one player; zero players,
     * several players or a null list log a warning and send null to the callback. PdmData gets a
     * copy of data, while the callback receives the original list. The model version falls back to
     * "1" without a classifier, and this is the string isUpdateNeeded later compares.
     */
    private void storePdmForPlayer(Session session, PdmCallback callback, List<Double> data, List<Player> players) {
        String playerName = session.getOwner();
        String sessionId = session.getIdentifier();

        Player player;
        if (players == null || players.size() != 1) {
            Log.warn(TAG, "Could not find 1 player matching " + playerName + " but found " + ((players == null) ? 0 : players.size()));
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        player = players.get(0);

        PdmData pdmData = persistenceService.newInstance(PdmData.class);
        pdmData.setCreated(session.getDate());
        pdmData.setSessionId(sessionId);
        pdmData.setModelVersion(velocityClassifier == null ? "1" : velocityClassifier.getVelocityModelVersion());
        pdmData.setParameters(new ArrayList<>(data));

        player.setPdmData(pdmData);
        persistenceService.store(player);
        if (callback != null) {
            callback.onResult(data);
        }
    }

    /**
     * Flattens the fit in the order coefficients, mu, sigma, so mu starts right after the
     * coefficients and sigma follows mu's 7 entries. With store false the list goes only to the
     * callback. With store true the owner's Player is looked up, and the answer goes to a
     * SessionCallback built with this module, session, callback and data.
     */
    public void deliverPdm(Session session, PdmResult pdm, boolean store, PdmCallback callback) {
        if (pdm == null) {
            Log.warn(TAG, "Could not calculate PDM");
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        Log.debug(TAG, "PDM result b:" + Arrays.toString(pdm.coefficients) + ", mu: " + Arrays.toString(pdm.mu) + ", sigma: " + Arrays.toString(pdm.sigma));

        List<Double> data = new ArrayList<>();
        data.addAll(DoubleStream.of(pdm.coefficients).boxed().collect(Collectors.toList()));
        data.addAll(DoubleStream.of(pdm.mu).boxed().collect(Collectors.toList()));
        data.addAll(DoubleStream.of(pdm.sigma).boxed().collect(Collectors.toList()));

        if (!store) {
            if (callback != null) {
                callback.onResult(data);
            }
            return;
        }

        persistenceService.get(session.getOwner(), Player.class, new SessionCallback(this, session, callback, data));
    }

    /**
     * Handles the Session lookup for reprocessPdm. Only the first returned session is used. A
     * missing session or classifier ends the run with a log line only, because this path has no
     * callback. The result is always stored.
     */
    private void processSessions(String sessionId, List<Session> sessions) {
        if (sessions == null || sessions.isEmpty()) {
            Log.debug(TAG, "Could not find session with id " + sessionId);
            return;
        }
        Session session = sessions.get(0);
        if (session == null) {
            Log.debug(TAG, "Got null session with id " + sessionId);
            return;
        }
        List<Shot> shots = session.getShots();

        if (Objects.isNull(velocityClassifier)) {
            Log.warn(TAG, "VelocityClassifier is null");
            return;
        }

        List<Shot> validShots = shots.stream().filter(PdmModule::isUsableShot).collect(Collectors.toList());
        // estimateVelocity changes the session's Shot objects in place before the fit, so
        // calculatePdm reads the classifier's velocities rather than the old ones.
        validShots.forEach(this::estimateVelocity);
        PdmResult pdm = calculatePdm(validShots);
        deliverPdm(session, pdm, true, null);
    }

    /**
     * Looser than hasValidMeasurements: only acceleration data and the ignored flag are checked
     * here, because velocity is about to be recomputed. Distance and flight time are checked later
     * inside calculatePdm.
     */
    private static boolean isUsableShot(Shot shot) {
        return shot != null && shot.getAccelerationData() != null && (shot.getIgnored() == null || !shot.getIgnored());
    }

    private void estimateVelocity(Shot shot) {
        shot.setVelocity((double) velocityClassifier.velocity(shot.getAccelerationData()));
    }

    /**
     * Re-fits a stored PDM from its source session with the current velocity classifier. Each
     * guard only logs and returns, and the work continues in processSessions when the lookup calls
     * back.
     */
    public void reprocessPdm(PdmData pdmData) {
        if (Objects.isNull(pdmData)) {
            Log.warn(TAG, "PdmData is null");
            return;
        }

        String sessionId = pdmData.getSessionId();
        if (sessionId == null) {
            Log.warn(TAG, "Session is null");
            return;
        }
        if (Objects.isNull(persistenceService)) {
            Log.warn(TAG, "persistenceService is null");
            return;
        }

        persistenceService.get(sessionId, Session.class, sessions -> processSessions(sessionId, sessions));
    }

    /**
     * Fits on the velocities already stored on the shots. After the lookup, deliverPdm gets the
     * callback, which then receives the result.
     */
    public void updatePdm(String sessionId, boolean store, PdmCallback callback) {
        if (persistenceService == null) {
            Log.warn(TAG, "Can't update PDM for session " + sessionId + ", no persistence service set");
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        persistenceService.get(sessionId, Session.class, new PersistenceService.Callback() {
            @Override
            public void onCompleted(List entityObjects) {
                List<Session> sessions = (List<Session>) entityObjects;
                // Anything other than exactly one session logs and returns without invoking the
                // callback, so the caller gets no result in that case.
                if (sessions == null || sessions.size() != 1) {
                    Log.warn(TAG, "Could not find 1 session matching " + sessionId + " but found " + ((sessions == null) ? 0 : sessions.size()));
                    return;
                }

                Session session = sessions.get(0);

                PdmResult pdm = calculatePdm(session.getShots());
                deliverPdm(session, pdm, store, callback);
            }
        });
    }

    /**
     * Objects.equals treats two null versions as equal, so a stored null model version matches a
     * classifier that reports null. Without a classifier, no update is requested.
     */
    public boolean isUpdateNeeded(PdmData pdmData) {
        if (velocityClassifier == null) {
            Log.warn(TAG, "velocityClassifier is null, cannot request update");
            return false;
        }
        return !Objects.equals(velocityClassifier.getVelocityModelVersion(), pdmData.getModelVersion());
    }

    /**
     * Builds three aligned arrays: 50 rows from coefficientsA, then one row per valid shot, then
     * 50 rows from coefficientsB, so index i is the same sample in each. With two valid shots each
     * array has 102 entries, and the shots sit at indices 50 and 51. The fixed rows keep the
     * arrays non-empty, so the averages in solveRegression exist even when no shot is valid.
     */
    protected PdmResult calculatePdm(List<Shot> shots) {
        List<Shot> validShots = shots.stream().filter(PdmModule::hasValidMeasurements).collect(Collectors.toList());
        double[] distancesY = Stream.concat(
                Stream.concat(
                        Arrays.stream(coefficientsA).mapToDouble(PdmModule::getDistanceTermE).boxed(),
                        validShots.stream().mapToDouble(Shot::getDistance).boxed()),
                Arrays.stream(coefficientsB).mapToDouble(PdmModule::getDistanceTermF).boxed()).mapToDouble(Double::doubleValue).toArray();
        double[] velocitiesY = Stream.concat(
                Stream.concat(
                        Arrays.stream(coefficientsA).mapToDouble(PdmModule::getVelocityTermE).boxed(),
                        validShots.stream().mapToDouble(Shot::getVelocity).boxed()),
                Arrays.stream(coefficientsB).mapToDouble(PdmModule::getVelocityTermF).boxed()).mapToDouble(Double::doubleValue).toArray();
        double[] flightTimesY = Stream.concat(
                Stream.concat(
                        Arrays.stream(coefficientsA).mapToDouble(PdmModule::getFlightTermE).boxed(),
                        validShots.stream().mapToDouble(Shot::getFlightTime).boxed()),
                Arrays.stream(coefficientsB).mapToDouble(PdmModule::getFlightTermF).boxed()).mapToDouble(Double::doubleValue).toArray();

        return solveRegression(distancesY, velocitiesY, flightTimesY);
    }

    protected PdmResult solveRegression(double[] distances, double[] velocities, double[] flight) {
        // Columns: intercept, t, v, t*v, t^2, v^2, t^2*v^2
        double[][] X = new double[distances.length][7];
        // Example row for flight time 0.5 and velocity 10: [1, 0.5, 10, 5, 0.25, 100, 25].
        for (int i = 0; i < distances.length; i++) {
            X[i][0] = 1.0;
            X[i][1] = flight[i];
            X[i][2] = velocities[i];
            X[i][3] = flight[i] * velocities[i];
            X[i][4] = flight[i] * flight[i];
            X[i][5] = velocities[i] * velocities[i];
            X[i][6] = (flight[i] * flight[i]) * (velocities[i] * velocities[i]);
        }

        PdmResult r = new PdmResult();
        r.mu = new double[7];
        r.sigma = new double[7];

        // Column 0 is skipped, which leaves mu[0] at 0; sigma[0] is then set to 1, so
        // normalization maps the intercept to (1 - 0) / 1 = 1 and keeps it constant. For columns 1
        // to 6, mu is the column average and sigma is MathUtil.mean of the same column.
        for (int i = 1; i < 7; i++) {
            double[] wcol = MathUtil.column(X, i);
            r.mu[i] = Arrays.stream(wcol).average().getAsDouble();
            r.sigma[i] = MathUtil.mean(MathUtil.column(X, i));
        }
        r.sigma[0] = 1.0;

        // normalize
        for (int i = 0; i < distances.length; i++) {
            // Every column, the intercept included, is shifted by mu and divided by sigma in
            // place. The returned mu and sigma record the transform the coefficients were fitted
            // under.
            for (int j = 0; j < 7; j++) {
                X[i][j] = (X[i][j] - r.mu[j]) / r.sigma[j];
            }
        }

        // The distances are the response and are not normalized.
        r.coefficients = MathUtil.solveLeastSquares(X, distances);
        return r;
    }

    /**
     * Static route to the private storePdmForPlayer for code outside the class that holds a module
     * instance.
     */
    public static void invokeStorePdm(PdmModule pdmModule, Session session, PdmCallback callback, List<Double> data, List<Player> players) {
        pdmModule.storePdmForPlayer(session, callback, data, players);
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public void setVelocityClassifier(VelocityModel classifier) {
        this.velocityClassifier = classifier;
    }

    /**
     * Recomputes and stores the PDM for a session with no callback, so failures show only in the
     * log.
     */
    public void refreshPdm(String sessionId) {
        updatePdm(sessionId, true, null);
    }
}
