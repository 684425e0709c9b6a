/*
 * Holds one immutable sample tagged with a bin index and derives whatever magnitudes its inputs
 * allow. The planar constructor fills horizontal, Y and total, the total-only constructor fills
 * just the total, and the three-axis constructor fills everything. Components a constructor cannot
 * supply are NaN, not zero.
 */
package com.miletor.shared.common;

public class AccelSample {
    public enum Representation {
        TAN_RAD,
        TOT_RAD
    };

    public final float total;
    public final float horizontal;
    public final float accelX;
    public final float accelY;
    public final float accelZ;

    public final int bin;

    public AccelSample(int bin, float horizontal, float accelYOrTotal, Representation representation) {
        this.bin = bin;
        switch(representation) {
            case TAN_RAD:
                this.horizontal = horizontal;
                this.accelY = accelYOrTotal;
                this.total = (float)Math.sqrt((double)horizontal * horizontal + accelY * accelY);
                break;
            case TOT_RAD:
                this.total = horizontal;
                // Here the first argument is the total. Y keeps its sign but is clamped to the
                // total's size so the root below stays real: total 5 with Y -7 gives Y -5 and
                // horizontal 0, while Y 3 gives horizontal 4.
                this.accelY = Math.signum(accelYOrTotal) * Math.min(horizontal, Math.abs(accelYOrTotal));
                this.horizontal = (float)Math.sqrt((double)horizontal * (double)horizontal - accelY * accelY);
                break;
            default:
                throw new IllegalArgumentException("Bad type " + representation);
        }
        this.accelX = Float.NaN;
        this.accelZ = Float.NaN;
    }

    public AccelSample(int bin, float total) {
        this.bin = bin;
        this.total = total;
        this.horizontal = Float.NaN;
        this.accelX = Float.NaN;
        this.accelY = Float.NaN;
        this.accelZ = Float.NaN;
    }

    public AccelSample(int bin, float accelX, float accelY, float accelZ) {
        this.bin = bin;
        // Total spans all three axes while horizontal uses only X and Z, e.g. (3, 12, 4) gives
        // horizontal 5 and total 13.
        this.total = (float)Math.sqrt(accelY * accelY + (double)accelX * accelX + accelZ * accelZ);
        this.horizontal = (float)Math.sqrt((double)accelX * accelX + accelZ * accelZ);
        this.accelX = accelX;
        this.accelY = accelY;
        this.accelZ = accelZ;
    }
}
