/*
 * Computes shooting statistics from a flat map of counters, narrowed by situation, distance and
 * outcome filters in which -1 means unfiltered. The filters come either from a bit mask through
 * setFilter or from the per-list setters. stats(key) turns the filters into situation-distance key
 * prefixes and sums the matching counters. From those sums it derives totals, percentages, streak
 * averages and quickness values, and falls back to a plain lookup for any other key.
 */
package com.miletor.shared.model;

import com.miletor.shared.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Statistics {
    static final String TAG = Statistics.class.getSimpleName();

    /**
     * Holds "fg" or "ft". Any value other than "ft" makes the unfiltered attempt and make totals
     * count field goals plus free throws.
     */
    String type;
    /**
     * Each filter list holds category indexes, and a list containing -1 leaves that dimension
     * unfiltered. Situation 0..2 maps to prefixes d, p, r; distance 0..2 maps to c, m, l; make
     * uses 1 for makes and 0 for misses.
     */
    List<Integer> situation;
    List<Integer> distance;
    List<Integer> make;
    /**
     * May be null, in which case every lookup returns the default.
     */
    Map<String, Object> stats;

    /**
     * The default lists come from Arrays.asList, so they are fixed-size.
     */
    public Statistics(Map<String, Object> stats) {
        situation = Arrays.asList(new Integer[]{-1});
        distance = Arrays.asList(new Integer[]{-1});
        make = Arrays.asList(new Integer[]{-1});
        type = "fg";
        this.stats = stats;
    }

    private Number get(String key) {
        return get(key,null);
    }

    public String getLastSession() {
        return getLastSession(null);
    }

    /**
     * An empty list resets the filter to [-1]. Any other list is stored by reference, so later
     * changes by the caller show through. The distance and situation setters follow the same rule.
     */
    public void setClassificationFilter(List<Integer> _make) {
        if(_make.size() == 0)
            make = Arrays.asList(new Integer[]{-1});
        else
            make = _make;
    }

    public void setDistanceFilter(List<Integer> _distance) {
        if(_distance.size() == 0)
            distance = Arrays.asList(new Integer[]{-1});
        else
            distance = _distance;
    }

    /**
     * Replaces all three filters with new lists. Bits 0x1-0x4 select distances 0-2, 0x8-0x40
     * select situations 0-3, and 0x80, 0x100 and 0x200 select make values 1, 0 and 2; a group with
     * no bit set becomes [-1]. Example: 0x8B gives distance [0, 1], situation [0] and make [1].
     */
    public void setFilter(int _filter) {
        situation = new ArrayList<>();
        distance = new ArrayList<>();
        make = new ArrayList<>();

        int filter = _filter & 0xfff;
        if ((filter & 1) > 0)  distance.add(0);
        if ((filter & 2) > 0)  distance.add(1);
        if ((filter & 4) > 0)  distance.add(2);
        if (distance.size() == 0) distance.add(-1);

        if ((filter & 8) > 0)  situation.add(0);
        if ((filter & 0x10) > 0) situation.add(1);
        if ((filter & 0x20) > 0) situation.add(2);
        if ((filter & 0x40) > 0) situation.add(3);
        if (situation.size() == 0) situation.add(-1);

        if ((filter & 0x80) > 0) make.add(1);
        if ((filter & 0x100) > 0) make.add(0);
        if ((filter & 0x200) > 0) make.add(2);
        if (make.size() == 0) make.add(-1);

        Log.debug(TAG, "situation " + situation + ", distance: " + distance + ", make: " + make);
    }

    public void setSituationFilter(List<Integer> _situation) {
        if(_situation.size() == 0)
            situation = Arrays.asList(new Integer[]{-1});
        else
            situation = _situation;
    }

    public void showFreeRange() {
        type = "fg";
    }

    /**
     * With "ft", the unfiltered totals count free throws only.
     */
    public void showFreeThrows() {
        type = "ft";
    }

    public Number stats(String key) {
        return stats(key, null);
    }

    /**
     * Returns defaultValue, or 0 when that is null, if the map is null, the key is absent or the
     * value is a Double NaN. Any other value is cast to Number.
     */
    private Number get(String key, Number defaultValue) {
        if(this.stats == null) return defaultValue==null?0:defaultValue;


        Object o = this.stats.get(key);
        Log.debug(TAG, key + "->" + o);
        if (o == null) return defaultValue==null?0:defaultValue;
        if (o instanceof Double && (Double.isNaN((Double) o))) return defaultValue==null?0:defaultValue;
        return ((Number) o);
    }

    /**
     * Looks up "last_session", or "ft_last_session" for the type "ft", and returns the value only
     * when it is a String.
     */
    public String getLastSession(String _type) {
        String key = "last_session";
        if(_type != null) key = _type + "_" + key;

        if(stats != null) {
            Object o = stats.get(key);
            if(o instanceof String)
                return o.toString();
        }
        return null;
    }

    /**
     * Reads every counter up front, whatever the key. Results are mixed Number subclasses:
     * Integer, Long from Math.round(double), or Float for the quickness keys. Callers should
     * therefore read them through Number methods.
     */
    public Number stats(String key, Number defaultValue) {
        int session_count = get("sessionCount").intValue();
        int fg2_session_count = get("fg2_sessionCount").intValue();
        int fg3_session_count = get("fg3_sessionCount").intValue();
        int fga = get("fg2a").intValue() + get("fg3a").intValue();
        int fgm = get("fg2m").intValue() + get("fg3m").intValue();
        int fta = get("fta").intValue();
        int ftm = get("ftm").intValue();
        // Example in "fg" mode: fg2a 10, fg3a 5 and fta 4 make fta 19. In "ft" mode fta stays 4.
        int fta_s = fga + fta;
        int ftm_s = fgm + ftm;
        if (!type.equals("ft")) {
            fta = fta_s;
            ftm = ftm_s;
        }
        int weeks = get("weeks").intValue();

        // 1. Determine keys based on filter
        String[] sitPrefixes = new String[]{"d", "p", "r"};
        String[] distPrefixes = new String[]{"c", "m", "l"};
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Keeps a prefix pair when each dimension is either unfiltered or lists that
                // index. Example: situation [0] with distance [-1] gives dc, dm and dl, and all
                // unfiltered gives all nine pairs.
                if ((situation.contains(-1) && distance.contains(-1)) ||
                        (situation.contains(i) && distance.contains(-1)) ||
                        (situation.contains(-1) && distance.contains(j)) ||
                        (situation.contains(i) && distance.contains(j))) {
                    keys.add(sitPrefixes[i]+distPrefixes[j]);
                }
            }
        }

        Log.debug(TAG, key);
        // The cases share one switch scope, so a_total, m_total, count, s_total, q_total and
        // c_total, once declared in an earlier case, must be reassigned before a later case reads
        // them.
        switch (key) {
            // Recurses with the same filters and rounds to a Long: 25 makes over 4 weeks gives 6,
            // and zero weeks gives 0. The per-session cases divide by sessionCount in the same
            // way.
            case "makes_per_week":
                if (weeks == 0) return 0;
                return Math.round((double) stats("makes").intValue() / weeks);

            case "shots_per_week":
                if (weeks == 0) return 0;
                return Math.round((double) stats("shots").intValue() / weeks);

            case "makes_per_session":
                if (session_count == 0) return 0;
                return Math.round((double) stats("makes").intValue() / session_count);

            case "shots_per_session":
                if (session_count == 0) return 0;
                return Math.round((double) stats("shots").intValue() / session_count);

            case "shots":
                // With situation and distance unfiltered, the result comes from fta and ftm,
                // checking the make filter in the order -1, 1, 0.
                if(situation.contains(-1) && distance.contains(-1) && make.contains(-1)) return fta;
                if(situation.contains(-1) && distance.contains(-1) && make.contains(1)) return ftm;
                if(situation.contains(-1) && distance.contains(-1) && make.contains(0)) return fta - ftm;

                // continue onto the general one computation of stats

                int a_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    a_total += get(keys.get(i)+"a").intValue();
                int m_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    m_total += get(keys.get(i)+"m").intValue();
                // A make list holding none of -1, 0 or 1 (only 2, for example) breaks out to the
                // plain lookup of "shots".
                if(make.contains(-1)) return a_total;
                if(make.contains(0)) return a_total - m_total;
                if(make.contains(1)) return m_total;
                break;

            case "makes":
                // A filter containing misses yields zero makes.
                if (make.contains(0)) return 0;
                if(situation.contains(-1) && distance.contains(-1)) return ftm;
                m_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    m_total += get(keys.get(i)+"m").intValue();
                return m_total;

            // Unfiltered, this divides field-goal misses by the fg2a plus fg3a streak counts and
            // leaves free throws out: 20 attempts, 12 makes and 4 streaks give 2.
            case "misses_streak_avg":
                if (make.contains(1)) return 0;
                if(situation.contains(-1) && distance.contains(-1)) {
                    int streak_count = get("fg2a_streak_count").intValue() + get("fg3a_streak_count").intValue();
                    if (streak_count == 0) return 0;
                    return Math.round((float) (fga - fgm) / streak_count);
                }
                // continue onto the general one computation of stats
                int count = 0;
                for(int i = 0; i < keys.size(); i++)
                    count += get(keys.get(i)+"a_streak_count").intValue();
                a_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    a_total += get(keys.get(i)+"a").intValue();
                m_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    m_total += get(keys.get(i)+"m").intValue();
                if(count == 0) return 0;
                return Math.round((float) (a_total - m_total) / count);

            // Same pattern for makes: 12 makes over 5 streaks round to 2.
            case "makes_streak_avg":
                if (make.contains(0)) return 0;
                if(situation.contains(-1) && distance.contains(-1)) {
                    int streak_count = get("fg2m_streak_count").intValue() + get("fg3m_streak_count").intValue();
                    if (streak_count == 0) return 0;
                    return Math.round((float) fgm / streak_count);
                }
                // continue onto the general one computation of stats
                count = 0;
                for(int i = 0; i < keys.size(); i++)
                    count += get(keys.get(i)+"m_streak_count").intValue();
                m_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    m_total += get(keys.get(i)+"m").intValue();
                if(count == 0) return 0;
                return Math.round((float) m_total / count);

            // A misses-only filter returns 0 and a makes-only filter returns 100 outright.
            // Unfiltered, ftm/fta follows the type mode, so 12 of 19 gives 63.
            case "perc":
                if (make.contains(0)) return 0;
                if (make.contains(1)) return 100;

                if(situation.contains(-1) && distance.contains(-1)) return Math.round((float) ftm / fta * 100);

                // continue onto the general one computation of stats

                a_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    a_total += get(keys.get(i)+"a").intValue();
                m_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    m_total += get(keys.get(i)+"m").intValue();
                if(a_total == 0) return 0;
                return Math.round((float) m_total / a_total * 100);

            // Divides the score sum by makes when the make filter holds 1, otherwise by attempts,
            // then multiplies by 100. Unfiltered in "fg" mode, fts also includes fg2s and fg3s,
            // which matches fta and ftm. Example: 9.0 over 12 makes gives 75.
            case "perfect":
                if (make.contains(0)) return 0;
                if(situation.contains(-1) && distance.contains(-1)) {
                    // special computation for perfect
                    float fgs = (get("fg2s").floatValue() + get("fg3s").floatValue());
                    float fts = get("fts").floatValue();
                    float fts_s = fgs + fts;
                    if (!type.equals("ft")) {
                        fts = fts_s;
                    }

                    if (make.contains(1)) {
                        if (ftm == 0) return 0;
                        return Math.round(fts / ftm * 100);
                    } else {
                        if (fta == 0) return 0;
                        return Math.round(fts / fta * 100);
                    }

                }

                // continue onto the general one computation of stats

                float s_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    s_total += get(keys.get(i)+"s").intValue();

                a_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    a_total += get(keys.get(i)+"a").intValue();

                m_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    m_total += get(keys.get(i)+"m").intValue();


                if (make.contains(1)) {
                    if (m_total == 0) return 0;
                    return Math.round(s_total / m_total * 100);
                } else {
                    if (a_total == 0) return 0;
                    return Math.round(s_total / a_total * 100);
                }

            // Unfiltered, "fg" mode uses the fg2s and fg3s sums and streak counts, while "ft" mode
            // uses only fts and fts_streak_count, with no mixing.
            case "perfect_streak_avg":
                if (make.contains(0)) return 0;
                if(situation.contains(-1) && distance.contains(-1)) {
                    // special computation for perfect
                    float s = (get("fg2s").floatValue() + get("fg3s").floatValue());
                    count = get("fg2s_streak_count").intValue() + get("fg3s_streak_count").intValue();
                    if (type.equals("ft")) {
                        s = get("fts").floatValue();
                        count = get("fts_streak_count").intValue();
                    }
                    if (count == 0) return 0;
                    return Math.round(s / count);
                }

                // continue onto the general one computation of stats

                count = 0;
                for(int i = 0; i < keys.size(); i++)
                    count += get(keys.get(i)+"s_streak_count").intValue();

                s_total = 0;
                for(int i = 0; i < keys.size(); i++)
                    s_total += get(keys.get(i)+"s").intValue();

                if(count == 0) return 0;
                return Math.round((float)s_total / count);

            // Returns a Float average per attempt. When all filters are unfiltered this is (fg2q +
            // fg3q) / fga over field goals only, so 45.0 over 15 attempts gives 3.0. Otherwise it
            // computes per prefix only when make is unfiltered, and breaks to the plain lookup in
            // every other case.
            case "quickness":
                if(situation.contains(-1) && distance.contains(-1) && make.contains(-1)) {
                    // perf computation for quickness
                    float q = get("fg2q").floatValue() + get("fg3q").floatValue();
                    if (fga == 0) return 0.0F;
                    return q / (float)fga;
                }

                // continue on computing other stats

                float q_total = 0;
                a_total = 0;
                if (make.contains(-1)) {
                    for(int i = 0; i < keys.size(); i++) {
                        q_total += get(keys.get(i)+"q").floatValue();
                        a_total += get(keys.get(i)+"a").intValue();
                    }
                    if(a_total == 0) return 0;
                    return q_total / (float)a_total;
                }
                break;

            // Averages each side's cumulative session maximum over that side's own session count
            // and returns the larger average. A side with no sessions is left out. Example: fg2
            // 30.0 over 10 sessions gives 3.0, fg3 20.0 over 5 gives 4.0, so the result is 4.0.
            case "quickness_max":
                if(situation.contains(-1) && distance.contains(-1) && make.contains(-1)) {
                    // perf computation for quickness
                    if (fg2_session_count == 0 && fg3_session_count == 0) return 0.0F;
                    float q = get("fg2q_session_max_cumulative").floatValue();
                    float q3 = get("fg3q_session_max_cumulative").floatValue();

                    float q2_avg = (fg2_session_count > 0) ? (q / (float)fg2_session_count) : 0;
                    return (fg3_session_count > 0) ? Math.max(q2_avg, q3 / (float)fg3_session_count) : q2_avg;
                }

                // continue on computing other stats

                q_total = 0;
                int c_total = 0;
                if (make.contains(-1)) {
                    for(int i = 0; i < keys.size(); i++) {
                        q_total += get(keys.get(i)+"q_session_max_cumulative").floatValue();
                        // The count key is the prefix followed by "_sessionCount", for example
                        // "dc_sessionCount".
                        c_total += get(keys.get(i)+"_sessionCount").intValue();
                    }
                    if(c_total == 0) return 0;
                    return q_total / c_total;
                }
                break;

            case "quickness_min":
                if(situation.contains(-1) && distance.contains(-1) && make.contains(-1)) {
                    // perf computation for quickness
                    if (fg2_session_count == 0 && fg3_session_count == 0) return 0.0F;
                    float q = get("fg2q_session_min_cumulative").floatValue();
                    float q3 = get("fg3q_session_min_cumulative").floatValue();

                    // A side with no sessions contributes Float.MAX_VALUE so Math.min picks the
                    // other side. The early return covers the case where both sides are empty.
                    return Math.min((fg2_session_count > 0) ? (q / (float)fg2_session_count) : Float.MAX_VALUE, (fg3_session_count > 0) ? (q3 / (float)fg3_session_count) : Float.MAX_VALUE);
                }

                // continue on computing other stats

                q_total = 0;
                c_total = 0;
                if (make.contains(-1)) {
                    for(int i = 0; i < keys.size(); i++) {
                        q_total += get(keys.get(i)+"q_session_min_cumulative").floatValue();
                        c_total += get(keys.get(i)+"_sessionCount").intValue();
                    }
                    if(c_total == 0) return 0;
                    return q_total / c_total;
                }
                break;
        }

        // Returns the raw counter, defaultValue, or 0.
        return get(key,defaultValue);
    }
}
