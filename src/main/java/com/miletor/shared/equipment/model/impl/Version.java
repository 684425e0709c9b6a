package com.miletor.shared.equipment.model.impl;

/**
 * A parameter file version as the ball and the app store it, e.g. "1.4.12". Versions compare part
 * by part, numerically where both parts are numbers, so "1.10" is newer than "1.9".
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        this.version = version == null ? "" : version.trim();
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        String[] mine = version.split("[.\\-_]");
        String[] theirs = other.version.split("[.\\-_]");
        int n = Math.max(mine.length, theirs.length);
        for (int i = 0; i < n; i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0".
            String a = i < mine.length ? mine[i] : "0";
            String b = i < theirs.length ? theirs[i] : "0";
            int c;
            if (a.matches("\\d+") && b.matches("\\d+")) {
                a = a.replaceFirst("^0+(?=.)", "");
                b = b.replaceFirst("^0+(?=.)", "");
                c = a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
            } else {
                c = a.compareTo(b);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
