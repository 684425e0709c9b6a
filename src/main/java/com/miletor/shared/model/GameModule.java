/*
 * Describes a game module: display data, framework and game scripts exposed as InputStreams, a
 * nested params map, SQL definitions and a list of submodules. Every getter is marked @JsonIgnore
 * except getAbbr, getSubmodules and getVisualsJSURL. isStoreDribblesOnly is the only logic here
 * and reads only getParams, so it works for any implementation that fills that map.
 */
package com.miletor.shared.model;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import app.json.JsonIgnore;

public interface GameModule {
    /**
     * String keys naming SQL entries; singular and plural forms such as highscore_sql and
     * highscore_sqls are distinct values.
     */
    final static String SQL_HIGHSCORE = "highscore_sql";
    final static String SQL_HIGHSCORES = "highscore_sqls";
    final static String SQL_SUMMARY = "summary_sqls";
    final static String SQL_ACHIEVEMENT = "achievements_sql";
    final static String SQL_ACHIEVEMENTS = "achievements_sqls";
    final static String SQL_USAGES = "usage_sqls";
    final static String SQL_SESSION_LOG = "log_sqls";
    final static String SQL_SESSION_DISTANCE = "session_distance_sql";
    final static String SQL_SESSION_DISTANCES = "session_distance_sqls";
    final static String SQL_SESSION_CONSISTENCY = "session_consistency_sql";
    final static String SQL_SESSION_CONSISTENCIES = "session_consistency_sqls";
    final static String SQL_DATATYPES = "datatypes";
    final static String SQL_QUERY = "query";
    final static String SQL_INSIGHTS = "insights_sqls";
    final static String SQL_GROUP_BY = "groupBy";
    final static String SQL_ORDER_BY = "orderBy";

    @JsonIgnore
    public enum MultiplayerMode {
        SINGLE, LOCAL, CLOUD, PEER
    }

    // True when the default step or any configured step tracks dribbles
    @JsonIgnore
    default boolean isStoreDribblesOnly() {
        // A null params map means nothing to inspect, so the method returns false at once.
        Map<String, Object> params = getParams();
        if (params == null) {
            return false;
        }

        // defaultStep is checked first and returns true on its own. Its value must be a Map and
        // objectType a String, otherwise the casts throw ClassCastException.
        Map map = (Map) params.get("defaultStep");
        if (map != null) {
            String s = (String) map.get("objectType");
            if (s != null && s.equalsIgnoreCase("dribble")) {
                return true;
            }
        }

        // Reached only when defaultStep did not match, and each steps item must be a non-null Map.
        // Example: defaultStep objectType Shot with step objectTypes pass and DRIBBLE gives true,
        // because equalsIgnoreCase matches DRIBBLE.
        List list = (List) params.get("steps");
        if (list != null) {
            return list.stream().anyMatch((Object item) -> {
                Map map2 = (Map) item;
                String s = (String) map2.get("objectType");
                return s != null && s.equalsIgnoreCase("dribble");
            });
        }

        return false;
    }

    public String getAbbr();

    @JsonIgnore
    public Number getAlgorithmVersion();

    @JsonIgnore
    public String getBackground();

    @JsonIgnore
    public Number getBallCount();

    @JsonIgnore
    public String getChallengeId();

    @JsonIgnore
    public String getDescription();

    @JsonIgnore
    public InputStream getFrameworkJS();

    @JsonIgnore
    public InputStream getGameJS();

    @JsonIgnore
    public String getGroup();

    @JsonIgnore
    public String getHighScoreScript();

    @JsonIgnore
    public String getHighScoreTitle();

    @JsonIgnore
    public List<Map<String, Object>> getIntro();

    @JsonIgnore
    public String getLogo();

    @JsonIgnore
    public MultiplayerMode getMultiplayer();

    @JsonIgnore
    public Map<String, Object> getParams();

    @JsonIgnore
    public Map getSqls();

    public List<GameSubmodule> getSubmodules();

    @JsonIgnore
    public List<String> getViewItems();

    public String getVisualsJSURL();

    @JsonIgnore
    public boolean isAutoPlay();

    @JsonIgnore
    public boolean isPersistence();

    @JsonIgnore
    public boolean isPlayable();

    @JsonIgnore
    public boolean isRequiresSubscription();

}
