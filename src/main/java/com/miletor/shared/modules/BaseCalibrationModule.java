/*
 * Keeps each ball's accelerometer and magnetometer calibration in step with its Firestore document
 * under equipments. initBallData reads the stored calibration lists and the ball size from the
 * model field, puts them into the inherited per-ball maps, and then applies calibration for that
 * ball. disconnectEquipment writes the ball's magnetometer parameters back to the same document.
 * init must run before use so the superclass gets the event service and ball manager held in the
 * package-private fields.
 */
package com.miletor.shared.modules;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miletor.shared.equipment.model.android.AndroidBallManager;
import com.miletor.shared.services.AndroidEventService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import recognition.SensorTracker;

public abstract class BaseCalibrationModule extends MagCalibrationModule {

    private static String TAG = "r1";
    AndroidEventService eventService;
    AndroidBallManager androidBallManager;

    @Override
    protected void disconnectEquipment(String equipmentId) {
        // Reads the per-sensor map that initBallData stored for this ball, keyed by sensor type
        // rather than by Firestore field name.
        List magCalibration = (List) ((Map) calibrationsByBall.get(equipmentId)).get(SensorTracker.SensorType.MAGNETOMETER);
        List accCalibration = (List) ((Map) calibrationsByBall.get(equipmentId)).get(SensorTracker.SensorType.ACCELERATION);
        Map updateMap = new HashMap<>();
        if (magCalibration != null) {
            updateMap.put("magnetometerCalibrationParameters", magCalibration);
        }
        // Only magnetometer parameters are written back, so when the ball has none there is
        // nothing to send and Firestore is not contacted.
        if (updateMap.keySet().size() == 0) return;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference ball = db.document("/equipments/" + equipmentId);
        // update merges the given field into the existing document and leaves its other fields as
        // they are.
        ball.update(updateMap);
    }

    /**
     * Hands the fields that a subclass filled in to the superclass setters, so both fields must be
     * assigned before this call.
     */
    public void init() {
        setEventService(eventService);
        setBallManager(androidBallManager);
    }

    /**
     * Loads the ball's data asynchronously; the result is handled only in the completion callback,
     * so the maps are not filled when this method returns.
     */
    @Override
    protected void initBallData(String equipmentId) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference doc = db.document("equipments/" + equipmentId);
        Task<DocumentSnapshot> task = doc
                .get();
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // On a failed read or a missing document nothing is stored and no calibration is
                // applied for this ball.
                if (!task.isSuccessful()) {
                    return;
                }

                DocumentSnapshot snapshot = (DocumentSnapshot) task.getResult();
                if (!snapshot.exists()) {
                    return;
                }

                List accCalibration = (List) snapshot.get("accelerometerCalibrationParameters");

                Map equipmentMap = new HashMap<>();
                if (accCalibration != null) {
                    equipmentMap.put(SensorTracker.SensorType.ACCELERATION, accCalibration);
                }
                List magCalibration = (List) snapshot.get("magnetometerCalibrationParameters");
                if (magCalibration != null) {
                    equipmentMap.put(SensorTracker.SensorType.MAGNETOMETER, magCalibration);
                }
                // putIfAbsent keeps an entry already present for this ball, so a repeated load
                // does not replace calibration set earlier.
                calibrationsByBall.putIfAbsent(equipmentId, equipmentMap);

                Object modelString = snapshot.get("model");
                // the sixth character of the model string is the ball size; 7 when it can't be read
                int size = 7;
                try {
                    // For a model string such as "ABCDE6X", charAt(5) is '6' and size becomes 6; a
                    // letter there throws NumberFormatException and size stays 7.
                    size = Integer.parseInt(String.valueOf(modelString.toString().charAt(5)));
                } catch (NumberFormatException ne) {
                    // no size digit in the model string
                } catch (NullPointerException npe) {
                    // no model string
                } catch (IndexOutOfBoundsException ie) {
                    // model string too short to hold a size digit
                } finally {
                    // Runs in finally so a size, parsed or the default, is stored even when
                    // parsing throws.
                    sensorDataByBall.put(equipmentId, size);
                }
                // Called last because calibration is applied from both the calibration map and the
                // size stored above.
                applyCalibrationForBall(equipmentId);
            }
        });
    }
}
