// Stand-in for NOAA's geomagnetic calculator (GET .../calculateIgrfwmm?lat1=&lon1=&resultFormat=csv) that InclinationModule calls: a dipole field model.
package com.miletor.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Computes the field at the Earth's surface from the dipole (degree 1) Gauss coefficients of IGRF-13 at
 * 2020.0 and their secular variation, taking latitude as geocentric. The CSV's last line holds the
 * result; InclinationModule reads its third field.
 */
public class GeomagneticServer extends HttpHost {
    // nT and nT/year
    private static final double G10 = -29404.8, G11 = -1450.9, H11 = 4652.5;
    private static final double G10_SV = 5.7, G11_SV = 7.4, H11_SV = -25.9;

    @Override
    String path() {
        return "/geomag-web/calculators/calculateIgrfwmm";
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        Map<String, List<String>> q = query(exchange);
        if (first(q, "lat1") == null || first(q, "lon1") == null) {
            send(exchange, 400, "text/plain", "lat1 and lon1 are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        LocalDate today = LocalDate.now();
        double year = today.getYear() + (today.getDayOfYear() - 1) / (double) today.lengthOfYear();
        double[] field = field(Double.parseDouble(first(q, "lat1")), Double.parseDouble(first(q, "lon1")), year);
        String csv = "# Dipole model of the geomagnetic field at the surface\n"
                + "# Date (decimal year), Declination (deg), Inclination (deg), Horizontal intensity (nT),"
                + " North comp (nT), East comp (nT), Vertical comp (nT), Total field (nT)\n"
                + String.format(Locale.US, "%.4f,%.5f,%.5f,%.1f,%.1f,%.1f,%.1f,%.1f\n",
                year, field[0], field[1], field[2], field[3], field[4], field[5], field[6]);
        send(exchange, 200, "text/csv", csv.getBytes(StandardCharsets.UTF_8));
    }

    /** Declination, inclination (degrees, down positive), H, X (north), Y (east), Z (down), F in nT. */
    static double[] field(double latitude, double longitude, double year) {
        double t = year - 2020.0;
        double g10 = G10 + G10_SV * t, g11 = G11 + G11_SV * t, h11 = H11 + H11_SV * t;
        double theta = Math.toRadians(90 - latitude), phi = Math.toRadians(longitude);
        double tilt = g11 * Math.cos(phi) + h11 * Math.sin(phi);
        double x = -g10 * Math.sin(theta) + tilt * Math.cos(theta);
        double y = g11 * Math.sin(phi) - h11 * Math.cos(phi);
        double z = -2 * (g10 * Math.cos(theta) + tilt * Math.sin(theta));
        double h = Math.hypot(x, y);
        return new double[]{Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(Math.atan2(z, h)), h, x, y, z, Math.hypot(h, z)};
    }
}
