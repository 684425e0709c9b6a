/*
 * Calibrates a shot's raw magnetometer readings, a flat x,y,z list, with the calibration
 * parameters of the matching equipment in the shot's session.
 */
package com.miletor.shared.model.extensions;

import com.miletor.shared.model.Equipment;
import com.miletor.shared.model.Identifiable;

import java.util.ArrayList;
import java.util.List;

public interface Shot extends Identifiable {

    class Helper {
        public static List getMagnetometerData(final com.miletor.shared.model.Shot shot, final List data) {
            // Null lists and lists shorter than one x,y,z sample are returned as they are.
            if (data == null || data.size() < 3) return data;
            // Magnitude of the first sample only; for example (1, 2, 2) gives 3.
            final double d = Math.sqrt(Math.pow((double) data.get(0), 2d) + Math.pow((double) data.get(1), 2d) + Math.pow((double) data.get(2), 2d));

            // At or below 3 the list comes back unchanged, so the (1, 2, 2) sample above is left
            // as is and no equipment lookup happens.
            if (d <= 3d) return data;
            // Picks the first session equipment whose identifier equals the shot's equipment
            // identifier; a shot without a session yields null.
            final Equipment equipment = shot.getSession() == null ? null : shot.getSession().getEquipments().stream().filter(candidate -> candidate.getIdentifier().equals(shot.getEquipment().getIdentifier())).findFirst().orElse(null);
            if (equipment == null || equipment.getMagnetometerCalibrationParameters() == null) return data;
            final List result = new ArrayList(data.size());
            // params[9..11] are offsets added first, params[0..8] a 3x3 matrix applied after
            final double[] params = equipment.getMagnetometerCalibrationParameters().stream().mapToDouble(value -> ((Number) value).doubleValue()).toArray();

            // Integer division drops a trailing partial sample: 7 values give 2 samples and a
            // 6-value result; params needs at least 12 entries.
            for (int i = 0; i < data.size() / 3; i++) {
                final double x = ((double) data.get(i * 3)) + params[9];
                final double y = ((double) data.get(i * 3 + 1)) + params[10];
                final double z = ((double) data.get(i * 3 + 2)) + params[11];

                final double x0 = params[0] * x + params[1] * y + params[2] * z;
                final double y0 = params[3] * x + params[4] * y + params[5] * z;
                final double z0 = params[6] * x + params[7] * y + params[8] * z;
                result.add(x0);
                result.add(y0);
                result.add(z0);
            }

            return result;
        }
    }
}
