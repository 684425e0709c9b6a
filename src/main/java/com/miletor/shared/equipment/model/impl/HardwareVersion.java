/*
 * Wraps an integer hardware code and classifies it by comparing it with the constants below, so
 * one code can fall into several groups. For example, 0x6c is in isBmiBmm and isST012, and through
 * isST012 also in isChargeable and isUnifiedDfu. BG22 is in isLsmLis, isChargeable, isLegacy and
 * isUnifiedDfu. A code matching no constant makes every predicate false, and getCode returns it
 * unchanged.
 */
package com.miletor.shared.equipment.model.impl;

public class HardwareVersion {
    public static final int ST008_BMI160_BMM150 = 0x68;
    public static final int ST010_BMI160_BMM150 = 0x6a;
    public static final int ST012_BMI160_BMM150 = 0x6c;
    public static final int ST011_LSM6DSO_LIS2MDL = 0x2b;
    public static final int ST012_LSM6DSO_LIS2MDL = 0x2c;
    public static final int ST011_LSM6DSO = 0x4b;
    public static final int BG22 = 0x70;
    public static final int ST008_BMX160 = 0x88;
    public static final int ST010_BMX160 = 0x8a;
    public static final int ST012_BMX160 = 0x8c;
    public static final int ST010_BMI160 = 0xaa;
    public static final int BG22_BOSCH = 0x71;

    private final int code;

    public HardwareVersion(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isBmiBmm() {
        return (code == ST008_BMI160_BMM150 || code == ST010_BMI160_BMM150 ||
                code == ST010_BMI160 || code == ST012_BMI160_BMM150);
    }

    public boolean isBmx() {
        return (code == BG22_BOSCH || code == ST008_BMX160 || code == ST010_BMX160 || code == ST012_BMX160);
    }

    public boolean isChargeable() {
        // isST012 covers all three ST012 codes, whatever the sensor pair.
        return (code == BG22 || code == BG22_BOSCH || isST012());
    }

    public boolean isLegacy() {
        return (code == ST008_BMI160_BMM150 || code == BG22 || code == BG22_BOSCH);
    }

    public boolean isLsmLis() {
        return (code == ST011_LSM6DSO || code == ST012_LSM6DSO_LIS2MDL || code == ST011_LSM6DSO_LIS2MDL || code == BG22);
    }

    public boolean isST008() {
        // Matches only ST008_BMI160_BMM150, not ST008_BMX160.
        return (code == ST008_BMI160_BMM150);
    }

    public boolean isST010() {
        return (code == ST010_BMI160_BMM150 || code == ST010_BMX160 || code == ST010_BMI160);
    }

    public boolean isST011() {
        return (code == ST011_LSM6DSO_LIS2MDL || code == ST011_LSM6DSO);
    }

    public boolean isST012() {
        return (code == ST012_BMI160_BMM150 || code == ST012_BMX160 || code == ST012_LSM6DSO_LIS2MDL);
    }

    public boolean isUnifiedDfu() {
        // Of the named codes, only the two ST008 codes are left out.
        return (code == BG22 || code == BG22_BOSCH || isST010() || isST011() || isST012());
    }
}
