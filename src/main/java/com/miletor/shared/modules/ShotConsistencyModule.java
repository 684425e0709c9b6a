/*
 * Scores how alike a player's shots are within a session by turning each shot's acceleration
 * samples into an embedding and comparing embeddings pairwise. Session events frame the work: a
 * start resets the per-player shot lists and distance matrices and creates a fingerprint folder,
 * and an end splits the single player's matrix into two groups. Stored updates of finalized shots
 * from the current session reach processShot. It computes the embedding, writes a CSV fingerprint,
 * grows the player's distance matrix through computeConsistency, fires a consistency event and
 * stores the shot. Subclasses supply the embedding and distance functions, and the storage, ball
 * and persistence services must be set before events arrive.
 */
package com.miletor.shared.modules;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.model.Ball;
import com.miletor.shared.equipment.model.Equipment;
import com.miletor.shared.equipment.model.impl.SimulationBall;
import com.miletor.shared.model.Player;
import com.miletor.shared.model.Session;
import com.miletor.shared.model.Shot;
import com.miletor.shared.services.Event;
import com.miletor.shared.services.EventListener;
import com.miletor.shared.services.PersistenceService;
import com.miletor.shared.services.StorageService;
import com.miletor.shared.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import consistency.ConsistencyLevels;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.rng.sampling.PermutationSampler;
import org.apache.commons.rng.simple.RandomSource;
import recognition.SensorTracker;

public abstract class ShotConsistencyModule extends EventListenerModule {

    private static final String LOG_TAG = "t8";
    /**
     * Maps each event category this listener subscribes to onto the actions it handles;
     * getEventTypes and getActions read it, and it is wrapped unmodifiable so neither can change
     * it.
     */
    private static final Map EVENT_ACTIONS;

    static {
        Map actions = new HashMap<>();
        actions.put("com.miletor.shared.services.category.PERSISTENCE_STORE_EVENT",
                Arrays.asList("com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED"));
        actions.put("com.miletor.basketball.category.SESSION_EVENT",
                Arrays.asList("com.miletor.basketball.action.SESSION_STARTED",
                        "com.miletor.basketball.action.SESSION_ENDED"));
        EVENT_ACTIONS = Collections.unmodifiableMap(actions);
    }

    /**
     * Cleared whenever a session starts.
     */
    private Map sessionCache = new HashMap<>();

    /**
     * Written onto each shot together with its embedding, so stored embeddings can be matched to
     * the code that made them.
     */
    protected String consistencyVersion;

    /**
     * Sizes every embedding buffer, so it must be set before any shot or fingerprint is processed.
     */
    protected int embeddingSize;

    private StorageService storageService;
    private BallManager ballManager;
    private PersistenceService persistenceService;

    /**
     * Non-null only between SESSION_STARTED and SESSION_ENDED; a store update that arrives outside
     * that span is ignored.
     */
    private String sessionId;
    /**
     * Holds the shot being handled; processShot uses it to fetch sensor data and name the
     * fingerprint file, and it is reset to null on every exit path once set.
     */
    private String shotId;

    /**
     * For each player, the processed shot ids in arrival order; the position of an id in the list
     * is its row and column in that player's distance matrix.
     */
    private Map<String, List<String>> shotIdsByPlayer;
    /**
     * Player id to that player's RealMatrix of pairwise distances; null until the first shot of a
     * session, and each call to computeConsistency copies the previous matrix into a larger one.
     */
    private Map distanceMatrices = null;
    /**
     * Filled on session end, keyed by session id.
     */
    private Map sessionConsistencies = new HashMap<>();
    private Map sessionClassifications = new HashMap<>();

    protected int windowSize;

    protected ShotConsistencyModule() {
    }

    /**
     * Fills result, which has embeddingSize entries, from one shot's acceleration samples.
     */
    abstract void computeEmbedding(float[] acceleration, float[] result);

    /**
     * Gives the distance between two embeddings; each value is written to both symmetric matrix
     * entries, so the result should not depend on argument order.
     */
    abstract float distance(float[] embedding1, float[] embedding2);

    public static double toConsistencyLevel(double prob) {
        // number of thresholds lying below the given value selects the level
        int count = MathUtil.findIndices(i -> i < 0, MathUtil.subtract(ConsistencyLevels.thresholds, prob)).length;
        // levels is indexed from 0 up to the number of thresholds, so it needs one more entry than
        // thresholds; with thresholds 0.3, 0.6 and 0.9 and prob 0.7, two lie below and levels[2]
        // is returned.
        return ConsistencyLevels.levels[count];
    }

    /**
     * Returns the total variation of the samples, for example 1, 3, 2 gives |1-3| + |3-2| = 3. It
     * writes the samples as one comma-separated line to fingerprints/sessionId/shotId.csv and
     * uploads that file into destinationFolder. A write or upload failure is only logged, and the
     * variation is still returned.
     */
    private double storeAccelerationFingerprint(float[] accelerationData, final String destinationFolder) {

        double inaccuracy = 0;
        if (accelerationData == null) {
            Log.error(LOG_TAG, "Trying to store null acceleration during shot");
            return 0;
        }
        // sum of absolute differences between consecutive samples
        for (int i = 0; i < accelerationData.length - 1; i++) {
            inaccuracy += Math.abs(accelerationData[i] - accelerationData[i + 1]);
        }
        // A lazy stream that widens each float to double; it is consumed once, when the CSV line
        // is joined.
        DoubleStream interleavedArrayData = IntStream.range(0, accelerationData.length).mapToDouble(i -> {
                    return accelerationData[i];
                }
        );
        String fileName = null;
        try {
            // FileWriter does not create folders, so this relies on the session folder made on
            // SESSION_STARTED; if it is missing, the IOException is caught below.
            fileName = storageService.getStoragePath() + "/fingerprints" + "/" + sessionId + "/" + shotId + ".csv";
            try (FileWriter writer = new FileWriter(fileName)) {
                String line = interleavedArrayData
                        .mapToObj(String::valueOf)
                        .collect(Collectors.joining(","));
                writer.write(line);
            }
            storageService.storeRemotely(fileName, "text/csv", sessionId + "/" + shotId + ".csv", destinationFolder);
        } catch (IOException e) {
            Log.debug(LOG_TAG, "File writing failed to " + fileName + "\nerror: " + e.getMessage());
        }
        return inaccuracy;
    }

    /**
     * Builds an N by N distance matrix for the player's shots and returns the trimmed mean of its
     * row averages. The previous (N-1) square matrix is copied into the top-left corner, so when a
     * current shot is given only its row and column are computed. A null or empty list gives NaN
     * and a single shot gives 0.
     */
    protected double computeConsistency(List shotIds, String playerId, Map distanceMatrices, Shot currentShotCache) {
        if(shotIds == null) return Double.NaN;
        int shotCount = shotIds.size();

        if(shotCount == 0) return Double.NaN;
        if(shotCount == 1) return 0.0f;

        RealMatrix distances = MatrixUtils.createRealMatrix(shotCount, shotCount);

        if(distanceMatrices != null && distanceMatrices.get(playerId) != null) {
            // The copy fits because each call follows one append to the shot list, so the stored
            // matrix is exactly one smaller.
            distances.setSubMatrix(((RealMatrix) distanceMatrices.get(playerId)).getData(), 0, 0);
        }

        int embeddingSize = this.embeddingSize;
        // embedding2 and embedding3 receive the row and column shot's embedding and are the pair
        // handed to distance.
        float[] embedding1 = new float[embeddingSize * 2], embedding2 = new float[embeddingSize];
        float[] embedding3 = new float[embeddingSize];

        Shot cachedShot = currentShotCache;
        for(int i = 0; i < shotIds.size(); i++) {

            // a given current shot only needs to be compared against all others once, as the last row
            if(cachedShot != null) {
                // Jumping i to the last index makes the outer loop run once. For shots a, b, c
                // with c given, only entries (0,2), (1,2) and their mirrors are filled, and the
                // copied rows stay as they were.
                i = shotCount - 1;
            }
            else {
                // Without a current shot, each row's shot is loaded from persistence by id.
                cachedShot = persistenceService.get((String) shotIds.get(i), Shot.class);
            }
            List rowEmbeddingData = cachedShot.getConsistencyData();
            if(rowEmbeddingData == null) {
                Log.debug(LOG_TAG, "Couldn't find consistency embedding for " + cachedShot.getIdentifier());
                // A row without an embedding is skipped and keeps its copied or zero values.
                continue;
            }

            for(int j = 0; j < rowEmbeddingData.size(); j++) {
                embedding1[j] = ((Double)rowEmbeddingData.get(j)).floatValue();
                embedding2[j] = ((Double)rowEmbeddingData.get(j)).floatValue();
            }

            for (int j=0; j<shotIds.size(); j++) {
                if(i == j) {
                    distances.setEntry(j, i, 0);
                    continue;
                }

                Shot columnShot = persistenceService.get((String) shotIds.get(j), Shot.class);
                if(columnShot == null) {
                    Log.debug(LOG_TAG, "Couldn't find shot " + (String)shotIds.get(j));
                    // A missing column shot or embedding leaves that entry at its copied or zero
                    // value.
                    continue;
                }

                List columnEmbeddingData = columnShot.getConsistencyData();
                if(columnEmbeddingData == null) {
                    Log.debug(LOG_TAG, "Couldn't find consistency embedding for " + columnShot.getIdentifier());
                    continue;
                }

                for(int k = 0; k < columnEmbeddingData.size(); k++) {
                    embedding1[k + 512] = ((Double)columnEmbeddingData.get(k)).floatValue();
                    embedding3[k] = ((Double)columnEmbeddingData.get(k)).floatValue();
                }
                double dist = distance(embedding2, embedding3);
                distances.setEntry(j, i, dist);
                distances.setEntry(i, j, dist);

                // Clearing the cached shot makes later rows load their shot from persistence.
                cachedShot = null;
            }
        }
        if(distanceMatrices != null) {
            // Stored back so the next shot's call can start from this matrix.
            distanceMatrices.put(playerId, distances);
        }

        double[] avg = new double[distances.getRowDimension()];
        for(int i = 0; i < distances.getRowDimension(); i++) {
            // Each row average includes the zero diagonal entry.
            avg[i] = Arrays.stream(distances.getRow(i)).average().getAsDouble();
        }

        Arrays.sort(avg);

        // the highest 10% of average distances are left out
        double sum = 0;
        // For 10 shots the cutoff is 1, so the largest row average is dropped and the mean of the
        // other 9 is returned; below 10 shots the cutoff is 0 and every row counts.
        int priorityCutoff = (int)(avg.length * 0.1);
        for(int i = 0; i < avg.length - priorityCutoff; i++) {
            sum += avg[i];
        }

        return (sum / (avg.length - priorityCutoff));
    }

    /**
     * Applies the same trimmed mean of row averages to a matrix built from the given fingerprints,
     * which are used directly as embeddings. It returns NaN for null or empty input or when
     * progress was cancelled. progress must be non-null.
     */
    public double computeConsistencyScore(float[][] fingerprints, CancellableProgress progress) {
        if(fingerprints == null || fingerprints.length == 0) return Double.NaN;

        RealMatrix matrix = buildDistanceMatrix(fingerprints, progress);
        // The check must come before the matrix is used, because buildDistanceMatrix returns null
        // when cancelled.
        if(progress.isCancelled()) return Double.NaN;

        double[] avg = new double[matrix.getRowDimension()];
        for(int i = 0; i < matrix.getRowDimension(); i++) {
            avg[i] = Arrays.stream(matrix.getRow(i)).average().getAsDouble();
        }

        Arrays.sort(avg);

        double sum = 0;
        int priorityCutoff = (int)(avg.length * 0.1);
        for(int i = 0; i < avg.length - priorityCutoff; i++) {
            sum += avg[i];
        }

        Log.debug(LOG_TAG, "sum: " + sum + ", l: " + avg.length+ ", cutoff: " + priorityCutoff);

        return sum / (avg.length - priorityCutoff);
    }

    /**
     * Fills the upper triangle including the diagonal and mirrors each distance, so each pair is
     * compared once. Cancellation is checked before every pair, and a cancelled run returns null.
     * Progress is reported as (i+1)(j+1)/total; for 4 fingerprints at i=1, j=3 that is 8/16 = 0.5.
     */
    public RealMatrix buildDistanceMatrix(float[][] fingerprints, CancellableProgress progress) {

        int count = fingerprints.length;
        RealMatrix distanceMatrix = MatrixUtils.createRealMatrix(count, count);
        int embeddingSize = this.embeddingSize;
        float[] embedding = new float[embeddingSize * 2];
        int total = count * count;
        for(int i = 0; i < count; i++) {
            float[] embedding1 = fingerprints[i];
            for(int j = i; j < count; j++) {
                if(progress.isCancelled()) {
                    Log.debug(LOG_TAG, "consistency calc cancelled at " + (i + 1) * (j + 1) + "/" + total);
                    return null;
                }
                if(i == j) {
                    distanceMatrix.setEntry(i, j, 0);
                }
                else {
                    double dist = distance(embedding1, fingerprints[j]);
                    distanceMatrix.setEntry(j, i, dist);
                    distanceMatrix.setEntry(i, j, dist);

                    progress.setProgress((float)((i + 1) * (j + 1))/total);
                }
            }
        }

        return distanceMatrix;
    }

    /**
     * Pairs each id with the group label at the same position; for labels 0, 1, 0 and ids a, b, c
     * the map is a:0, b:1, c:0. It returns null when there is no result, when there are fewer
     * labels than ids, or when every label is 0.
     */
    protected Map toClassificationMap(ConsistencyResult result, List uuids) {
        if(result != null) {
            Map consistencyResults = new HashMap<>();
            if(result.classification.length < uuids.size()) {
                return null;
            }
            boolean consistencyFound = false;
            for (int i = 0; i < uuids.size(); i++) {
                if(result.classification[i] != 0)
                    consistencyFound = true;
                consistencyResults.put((String)uuids.get(i), result.classification[i]);
            }
            return consistencyFound ? consistencyResults : null;
        }
        return null;
    }

    /**
     * One clustering outcome: a group label per shot, the consistency rate, and a size by 2 matrix
     * of each shot's mean distance to either group.
     */
    class ConsistencyResult{
        int[] classification;
        double consistency;
        RealMatrix matrix;

        public ConsistencyResult(double consistency, int[] classification, RealMatrix matrix) {
            this.classification = classification;
            this.consistency = consistency;
            this.matrix = matrix;
        }
    }
    /**
     * Splits the shots into two groups by trying 50 random seed pairs and keeping the best split
     * seen. The sampler returns a full permutation of 0..size-1 and its first two entries are the
     * seeds, so size must be at least 2. Each start runs 5 refinement rounds, and any round of any
     * start can become the best. It returns null when no round passed the balance rule.
     */
    protected ConsistencyResult clusterShots(RealMatrix matrix) {
        int size = matrix.getRowDimension();

        int iterCount = 50;
        PermutationSampler permCombs = new PermutationSampler(RandomSource.JDK.create(), size, size);

        double[][] matrixA = matrix.getData();
        double bestFit = Double.POSITIVE_INFINITY;
        int iter = 0, sum = 0;
        int[] permg = null;
        int[] classification = new int[size];
        RealMatrix bestMatrix = null;
        double[][] shotFit = new double[size][2];
        // split the shots into two groups, each run seeded by two randomly picked shots
        while(iter < iterCount) {
            iter++;
            int[] perms = permCombs.sample();

            for (int i=0; i<size; i++) {
                for (int j=0; j<2; j++)
                    shotFit[i][j] = matrixA[i][perms[j]];
            }

            sum = 0;
            for (int i=0; i<size; i++) {
                // Initial labels come from comparing each shot's distances to the two seeds.
                classification[i] = shotFit[i][0] > shotFit[i][1] ? 0: 1;
                sum += classification[i];
            }

            int k = 0;
            while (k < 5) {
                k++;
                for (int i=0; i<size; i++) {
                    for (int j=0; j<2; j++) {
                        // sum counts the shots labelled 1, so for j=0 this is size - sum, the size
                        // of group 0, and for j=1 it is sum; with size 10 and sum 3 the divisors
                        // are 7 and 3.
                        int denom = Math.abs(sum - (1 - j) * size);
                        double avg = 0;
                        for (int l=0; l<size; l++) {
                            if (classification[l] == j)
                                avg += matrixA[i][l];
                        }
                        // The mean distance from shot i to the members of group j.
                        shotFit[i][j] = avg / denom;
                    }
                }

                sum = 0;
                for (int i=0; i<size; i++) {
                    // Each shot moves to the group with the smaller mean distance.
                    classification[i] = shotFit[i][0] < shotFit[i][1] ?  0 : 1;
                    sum += classification[i];
                }
                double tempFit = 0;
                for (int i=0; i<size; i++) {
                    // The fit is the sum of each shot's mean distance to its own group; lower is
                    // kept as better.
                    tempFit += shotFit[i][classification[i]];
                }
                // A candidate is kept only if group 1 holds strictly between 15% and 85% of the
                // shots; for 10 shots that means 2 to 8 shots labelled 1.
                if(tempFit < bestFit && !(sum <= 0.15 * size || sum >= 0.85 * size)) {
                    bestFit = tempFit;
                    bestMatrix = MatrixUtils.createRealMatrix(shotFit);
                    Log.debug(LOG_TAG, "assigning with val " + bestFit + ", classification: " + Arrays.toString(classification));
                    // A clone, because classification keeps changing in later rounds.
                    permg = classification.clone();
                }
            }


            Log.debug(LOG_TAG,"iter: " + k + ", perm: " + perms[0] + "," + perms[1] + ", best: " + bestFit);
        }
        if(permg == null) {
            return null;
        }

        int[] tempPerm = permg;
        double[] temp;

        // Relabels in place so the first shot is always in group 0, and swaps the fit columns to
        // match; tempPerm and permg are the same array.
        if(tempPerm[0] > 0) {
            for (int j=0; j<size; j++)
                tempPerm[j] = 1 - tempPerm[j];

            temp = bestMatrix.getColumn(0);
            bestMatrix.setColumn(0, bestMatrix.getColumn(1));
            bestMatrix.setColumn(1, temp);
        }

        Log.debug(LOG_TAG, "shotFit: ");
        for (int j=0; j<size; j++) {
            Log.debug(LOG_TAG, Arrays.toString(bestMatrix.getRow(j)));
        }
        Log.debug(LOG_TAG, "round: " + iter);
        Log.debug(LOG_TAG, "classification: " + Arrays.toString(tempPerm));

        // Sums each shot's larger group distance, counting it only when above 0.7, and divides by
        // size; maxima 0.9, 0.5, 0.8 and 0.75 give (0.9 + 0.8 + 0.75) / 4 = 0.6125.
        double consistencyRate = 0;
        double certaintyCutoff = 0.7;
        double[] botMatrix;
        for (int i=0; i<size; i++) {
            botMatrix = bestMatrix.getRow(i);
            double maxConsist = Math.max(botMatrix[0], botMatrix[1]);
            if(maxConsist > certaintyCutoff) {
                consistencyRate += maxConsist;
            }
        }
        return new ConsistencyResult(consistencyRate / size, tempPerm, bestMatrix);
    }

    /**
     * A stored object is handled only inside a session, when it is a shot other than the one in
     * progress, and only if that shot is found, has a make, has no consistency data yet and
     * belongs to this session. If processShot returns a positive value, that value becomes the
     * player's consistency in the session, which is then stored.
     */
    @Override
    protected void onPersistenceStoreEvent(Event event) {

        switch(event.getAction()) {
            case "com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED": {

                if(sessionId == null) {
                    Log.debug(LOG_TAG, "Not in session.");
                    return;
                }

                if(!Shot.class.getSimpleName().equals(
                        event.getValue("com.miletor.shared.services.extra.OBJECT_TYPE"))) {
                    Log.debug(LOG_TAG, "Updated object is not shot: " +
                            event.getValue("com.miletor.shared.services.extra.OBJECT_TYPE"));
                    break;
                }
                String objId = event.getValue("com.miletor.shared.services.extra.OBJECT_ID").toString();

                // An update for the shot already being handled is ignored so it is not processed a
                // second time.
                if(objId.equals(shotId)) {
                    Log.debug(LOG_TAG, "Shot " + shotId + " is currently in progress.");
                    break;
                }
                shotId = objId;
                Log.debug(LOG_TAG, "Handling shot " + shotId);

                Shot shot = persistenceService.get(shotId, Shot.class);
                if(shot == null) {
                    Log.debug(LOG_TAG, "Shot " + shotId + " was not found.");
                    shotId = null;
                    break;
                }

                if(shot.getMake() == null) {
                    Log.debug(LOG_TAG, "Shot " + shotId + " is not finalized.");
                    shotId = null;
                    break;
                }

                // processShot stores the shot with its embedding, so a later update of the same
                // shot stops here.
                if(shot.getConsistencyData() != null && !shot.getConsistencyData().isEmpty()) {
                    Log.debug(LOG_TAG, "Shot " + shotId + " already has consistency data.");
                    shotId = null;
                    break;
                }

                if(shot.getSession() == null) {
                    Log.debug(LOG_TAG, "Shot " + shotId + " does not yet have session assigned.");
                    shotId = null;
                    break;
                }

                // Loaded before the session check, but only used when the result is positive.
                Session session = persistenceService.get(sessionId, Session.class);

                if(!sessionId.equals(shot.getSession().getIdentifier())) {
                    Log.debug(LOG_TAG, "Shot " + shotId + " is not from this session ["+ shot.getSession().getIdentifier() + ":" + sessionId + "]");
                    shotId = null;
                    break;
                }

                // The equipment id is the ball id that processShot looks up.
                String id = shot.getEquipment().getIdentifier();
                Player player = shot.getPlayer();
                if(player == null) {
                    Log.debug(LOG_TAG, "Shot " + shotId + " didn't have a player");
                    shotId = null;
                    break;
                }
                String playerId = player.getIdentifier();
                double consistency = processShot(id, playerId, shot);
                // processShot returns -1 on failure and 0 for a player's first shot, and NaN fails
                // this test, so only a real score updates the session.
                if (consistency > 0) {
                    Log.debug(LOG_TAG, "Session consistency after shot " + shotId + " is " + consistency);
                    session.getPlayerData(playerId).setConsistency(consistency);
                    persistenceService.store(session);
                }

                shotId = null;

                break;
            }
        }
    }

    /**
     * A start resets the per-player lists and matrices, records the session id and creates the
     * session's fingerprint folder. An end clusters the shots when there is more than one shot and
     * exactly one player has a matrix. The ids are flattened in map order and paired by position
     * with that matrix's rows.
     */
    @Override
    protected void onSessionEvent(Event event) {

        switch (event.getAction()) {
            case "com.miletor.basketball.action.SESSION_STARTED":

                shotIdsByPlayer = new HashMap<>();
                distanceMatrices = null;

                sessionId = event.getValue("com.miletor.basketball.extra.SESSION_UUID").toString();

                String folderName = storageService.getStoragePath() + "/fingerprints" + "/" + sessionId;
                File directory = new File(folderName);
                if(!directory.exists()) {
                    Log.debug(LOG_TAG, "Created session directory at " + folderName);
                    // mkdir creates one level only, so this relies on the fingerprints folder made
                    // in setStorageService.
                    directory.mkdir();
                }
                else {
                     Log.debug(LOG_TAG, "Session directory exists at " + folderName);
                }

                sessionCache.clear();
                break;

            case "com.miletor.basketball.action.SESSION_ENDED":

                List allShotIds = shotIdsByPlayer.values().stream().flatMap(List::stream).collect(Collectors.toList());

                if(allShotIds.size() > 1 && distanceMatrices != null && distanceMatrices.keySet().size() == 1) {

                    ConsistencyResult results = clusterShots((RealMatrix) distanceMatrices.get(distanceMatrices.keySet().iterator().next()));
                    // A null clustering result passes through toClassificationMap as null, so
                    // results is only read when map is non-null.
                    Map map = toClassificationMap(results, allShotIds);
                    if(map != null) {
                        sessionClassifications.put(sessionId, map);
                        sessionConsistencies.put(sessionId, results.consistency);
                    }
                }

                shotIdsByPlayer.clear();
                // distanceMatrices is left in place here and reset by the next SESSION_STARTED.
                sessionId = null;
                break;
        }
    }

    /**
     * Creates the base fingerprints folder under the storage path; it must be called before a
     * session starts, because onSessionEvent builds paths from this service.
     */
    public void setStorageService(StorageService storageService) {
        this.storageService = storageService;
        String folderName = storageService.getStoragePath() + "/fingerprints";
        File directory = new File(folderName);
        if(!directory.exists()) {
            Log.debug(LOG_TAG, "Created directory at " + folderName);
            directory.mkdir();
        }
        else {
            Log.debug(LOG_TAG, "Directory exists at " + folderName);
        }
    }

    /**
     * Returns -1 when the ball is unknown, is a simulation ball, or gives no acceleration.
     * Otherwise it stores raw data, efficiency and the embedding on the shot, appends the shot to
     * the player's list, and computes consistency with this shot as the current one. It then fires
     * a consistency event and stores the shot. shotId must hold a UUID string for the sensor
     * lookup.
     */
    protected double processShot(String id, String playerId, Shot shot) {

        Log.debug(LOG_TAG, "Looking for shot with ball id " + id);
        Equipment tmpEquip = ballManager.findEquipment(id);

        if (tmpEquip == null) {
            Log.warn(LOG_TAG, "Couldn't find ball " + id + " for shot " + shot.getIdentifier());
            return -1;
        }

        Ball ball = (Ball)tmpEquip;

        if(ball instanceof SimulationBall) {
            return -1;
        }

        float[] acceleration = null;
        float[] rawData = null;
        // Acceleration is fetched only when the ball's own id matches; otherwise it stays null and
        // the -1 path below is taken.
        if(ball.getId().equals(id)) {

            Log.debug(LOG_TAG, "Requesting acceleration during shot");

            SensorTracker recognizer = ball.getShotRecognizer();

            acceleration = recognizer.getSensorDataDuringShot(SensorTracker.SensorType.ACCELERATION, UUID.fromString(shotId));
            rawData = recognizer.getSensorDataDuringShot(SensorTracker.SensorType.RAW, UUID.fromString(shotId));
        }

        if(acceleration == null || acceleration.length == 0) {
            Log.warn(LOG_TAG, "Received null acceleration for shot " + shotId);
            return -1;
        }

        List rawDataList = new ArrayList<Double>(192);
        for(int i = 0; i < rawData.length; i++) {
            rawDataList.add(Double.valueOf(rawData[i]));
        }
        shot.setAccelerationData(rawDataList);

        int embeddingSize = this.embeddingSize;
        float[] embedding = new float[embeddingSize];

        computeEmbedding(acceleration, embedding);

        Log.debug(LOG_TAG, "Consistency embedding: " + Arrays.toString(embedding));

        // The fingerprint is uploaded into a folder named by the player id, and the returned
        // variation is saved as the shot's efficiency.
        double efficiency = storeAccelerationFingerprint(acceleration, playerId);
        Log.debug(LOG_TAG, "Efficiency for shot " + shotId + ": " + efficiency);
        shot.setEfficiency(efficiency);

        shot.setConsistencyData(IntStream.range(0, embeddingSize).mapToDouble(i -> {
                    return embedding[i];
                }
        ).boxed().collect(Collectors.toList()));
        shot.setConsistencyVersion(consistencyVersion);

        List shots = shotIdsByPlayer.get(playerId);
        if(shots == null) {
            shots = new ArrayList<>();
            shotIdsByPlayer.put(playerId, shots);
        }

        // The id must be appended before computeConsistency, because the matrix size comes from
        // the list length.
        shots.add(shotId);
        if(distanceMatrices == null) {
            distanceMatrices = new HashMap<>();
        }
        double consistency = computeConsistency(shots, playerId, distanceMatrices, shot);
        shot.setConsistency(consistency);

        Map<String, Object> map = new HashMap<>();
        map.put("com.miletor.shared.equipment.extra.UUID", shot.getIdentifier());
        map.put("com.miletor.shared.equipment.extra.EQUIPMENT", shot.getEquipment().getIdentifier());
        map.put("com.miletor.shared.equipment.extra.BLE", shot.getEquipment().getAddress());
        // The event carries the level chosen by toConsistencyLevel, not the raw score.
        map.put("com.miletor.shared.equipment.extra.VALUE", toConsistencyLevel(consistency));

        Event shotEvent = eventService.createEvent("com.miletor.shared.equipment.category.SESSION",
                "com.miletor.shared.equipment.action.CONSISTENCY", map);
        eventService.fireEvent(shotEvent);

        // The shot is stored after the event is fired, and that store carries the consistency data
        // that stops a second pass in onPersistenceStoreEvent.
        persistenceService.store(shot);

        Log.debug(LOG_TAG, String.format("consistency %.2f", consistency));

        return consistency;
    }

    abstract int[] getEmbeddingIndices();

    int getEmbeddingSize() {
        // The size is the product of the dimensions, for example 3 and 64 give 192.
        return MathUtil.productOf(getEmbeddingIndices());
    }

    abstract int[] getRawIndices();

    int getRawSize() {
        return MathUtil.productOf(getRawIndices());
    }

    @Override
    public List getActions(String s) {
        // Returns null for a category that is not in EVENT_ACTIONS.
        return (List)EVENT_ACTIONS.get(s);
    }

    @Override
    public List getEventTypes() {
        return new ArrayList<>(EVENT_ACTIONS.keySet());
    }

    @Override
    public EventListener.Priority getPriority() {
        return EventListener.Priority.BACKGROUND;
    }

    public void setBallManager(BallManager ballManager) {
        this.ballManager = ballManager;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    /**
     * Passed into buildDistanceMatrix, which checks the cancel flag between pairs and calls
     * setProgress, which notifies observers on each update. It is an inner class, so each instance
     * needs an enclosing module instance.
     */
    public class CancellableProgress extends Observable {

        boolean cancelled = false;
        public float progress = 0.0f;
        protected void setProgress(float progress) {
            this.progress = progress;
            setChanged();
            notifyObservers();
        }
        public void cancel() {
            cancelled = true;
        }
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
