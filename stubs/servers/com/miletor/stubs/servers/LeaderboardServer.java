// Stand-in for the leaderboard web API (GET .../leaderboard/v2?query) that LeaderboardLoader calls: ranks the sessions it holds.
package com.miletor.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Answers {"entries":[{player,name,visible,rank,value,prevRank,prevValue}],"refPercentile":{value,rank}}.
 * Each player's value is the count of their shots in the window that pass the filter ("make is true"
 * counts makes, no filter counts all shots); with calcPerc it is that count over all shots, a fraction the
 * app turns into a percentage. The window is limDays back from timestamp (or now), else rangeStart to
 * rangeEnd, else all time; prevValue and prevRank come from the window of the same length before it.
 * module, minShots, playerWhitelist[] (plus playerId) and latRef/lonRef/maxGeoDist (metres) narrow the
 * board; topList limits it, but playerId's and playerRef's entries are always sent. Ties share a rank
 * (1, 2, 2, 4). refPercentile is the entry at refPerc percent from the top (default 50). winSize and
 * sessionId don't change the board.
 */
public class LeaderboardServer extends HttpHost {
    private static final class Session {
        String player, name, module;
        boolean visible;
        long time;
        int shots, makes;
        double latitude, longitude;
    }

    private static final class Row {
        String player, name;
        boolean visible;
        int shots, counted;
        double value;
        int rank;
    }

    private final List<Session> sessions = new ArrayList<>();

    /** Adds one finished session of a player to the table the boards are ranked from. */
    public synchronized void addSession(String player, String name, boolean visible, String module, long time,
                                        int shots, int makes, double latitude, double longitude) {
        Session s = new Session();
        s.player = player;
        s.name = name;
        s.visible = visible;
        s.module = module;
        s.time = time;
        s.shots = shots;
        s.makes = makes;
        s.latitude = latitude;
        s.longitude = longitude;
        sessions.add(s);
    }

    public synchronized void clear() {
        sessions.clear();
    }

    @Override
    String path() {
        return "/leaderboard/v2";
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        Map<String, List<String>> q = query(exchange);
        Long from = null, to = null;
        if (first(q, "limDays") != null) {
            to = first(q, "timestamp") != null ? (long) Double.parseDouble(first(q, "timestamp")) : System.currentTimeMillis();
            from = to - TimeUnit.DAYS.toMillis((long) Double.parseDouble(first(q, "limDays")));
        } else if (first(q, "rangeStart") != null && first(q, "rangeEnd") != null) {
            from = (long) Double.parseDouble(first(q, "rangeStart"));
            to = (long) Double.parseDouble(first(q, "rangeEnd"));
        }
        List<Row> board = rank(q, from, to);
        Map<String, Row> previous = new LinkedHashMap<>();
        if (from != null) {
            for (Row row : rank(q, from - (to - from), from)) {
                previous.put(row.player, row);
            }
        }
        int topList = first(q, "topList") != null ? (int) Double.parseDouble(first(q, "topList")) : Integer.MAX_VALUE;
        String playerId = first(q, "playerId");
        String playerRef = first(q, "playerRef");
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 0; i < board.size(); i++) {
            Row row = board.get(i);
            if (i >= topList && !row.player.equals(playerId) && !row.player.equals(playerRef)) {
                continue;
            }
            Row prev = previous.get(row.player);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("player", row.player);
            entry.put("name", row.name);
            entry.put("visible", row.visible);
            entry.put("rank", row.rank);
            entry.put("value", row.value);
            // A player new to the board keeps their rank, so the app shows no arrow.
            entry.put("prevRank", prev != null ? prev.rank : row.rank);
            entry.put("prevValue", prev != null ? prev.value : row.value);
            entries.add(entry);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("entries", entries);
        if (!board.isEmpty()) {
            double refPerc = first(q, "refPerc") != null ? Double.parseDouble(first(q, "refPerc")) : 50;
            Row ref = board.get(Math.max(0, Math.min(board.size() - 1, (int) Math.ceil(board.size() * refPerc / 100) - 1)));
            Map<String, Object> percentile = new LinkedHashMap<>();
            percentile.put("value", ref.value);
            percentile.put("rank", ref.rank);
            body.put("refPercentile", percentile);
        }
        sendJson(exchange, 200, body);
    }

    /** The players' rows for sessions in [from, to) (all time when from is null), best first. */
    private synchronized List<Row> rank(Map<String, List<String>> q, Long from, Long to) {
        String module = first(q, "module");
        boolean makesOnly = "make is true".equals(first(q, "filter"));
        boolean calcPerc = "true".equals(first(q, "calcPerc"));
        int minShots = first(q, "minShots") != null ? (int) Double.parseDouble(first(q, "minShots")) : 0;
        Set<String> whitelist = null;
        if (q.containsKey("playerWhitelist[]")) {
            whitelist = new HashSet<>(q.get("playerWhitelist[]"));
            whitelist.add(first(q, "playerId"));
        }
        boolean near = first(q, "latRef") != null && first(q, "lonRef") != null && first(q, "maxGeoDist") != null;
        Map<String, Row> rows = new LinkedHashMap<>();
        for (Session s : sessions) {
            if ((from != null && (s.time < from || s.time >= to))
                    || (module != null && !module.equals(s.module))
                    || (whitelist != null && !whitelist.contains(s.player))
                    || (near && distance(Double.parseDouble(first(q, "latRef")), Double.parseDouble(first(q, "lonRef")),
                            s.latitude, s.longitude) > Double.parseDouble(first(q, "maxGeoDist")))) {
                continue;
            }
            Row row = rows.computeIfAbsent(s.player, p -> new Row());
            row.player = s.player;
            row.name = s.name;
            row.visible = s.visible;
            row.shots += s.shots;
            row.counted += makesOnly ? s.makes : s.shots;
        }
        List<Row> board = new ArrayList<>();
        for (Row row : rows.values()) {
            if (row.shots >= minShots) {
                row.value = calcPerc ? (row.shots == 0 ? 0 : (double) row.counted / row.shots) : row.counted;
                board.add(row);
            }
        }
        board.sort(Comparator.comparingDouble((Row r) -> -r.value).thenComparing(r -> r.player));
        for (int i = 0; i < board.size(); i++) {
            board.get(i).rank = i > 0 && board.get(i).value == board.get(i - 1).value ? board.get(i - 1).rank : i + 1;
        }
        return board;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
