/*
 * Represents a step with an optional limit, type and two coordinates that converts to and from a
 * plain map. toMap writes only the non-null values under "limit", "type", "x" and "y". fromMap
 * reads the same keys back into an anonymous Step, so a round trip keeps the set values and leaves
 * the absent ones null.
 */
package com.miletor.shared.model;

import java.util.HashMap;
import java.util.Map;

public interface Step extends Entity {
    String PATH = "";

    Integer getLimit();
    Integer getType();
    Double getX();
    Double getY();
    String serializedJSON();
    void setLimit(Integer limit);
    void setType(Integer type);
    void setX(Double x);
    void setY(Double y);

    /**
     * A Step whose four values are all null yields an empty map.
     */
    default Map<String, Object> toMap() {
        Map<String, Object> ret = new HashMap<>();
        if(getLimit() != null)
            ret.put("limit", getLimit());
        if(getType() != null)
            ret.put("type", getType());
        if(getX() != null)
            ret.put("x", getX());
        if(getY() != null)
            ret.put("y", getY());

        return ret;
    }

    static Step fromMap(Map<String, Object> map) {
        return new Step() {
            Integer limit;
            Integer type;
            Double x;
            Double y;

            {
                // Values are read once, when the instance is built, so later changes to the map do
                // not reach it. Each value must already be an Integer or Double, or be absent,
                // because the casts throw ClassCastException otherwise.
                limit = (Integer)map.get("limit");
                type = (Integer)map.get("type");
                x = (Double)map.get("x");
                y = (Double)map.get("y");
            }

            @Override
            public Integer getLimit() {
                return limit;
            }

            @Override
            public Integer getType() {
                return type;
            }

            @Override
            public Double getX() {
                return x;
            }

            @Override
            public Double getY() {
                return y;
            }

            @Override
            public void setLimit(Integer limit) {
                this.limit = limit;
            }

            @Override
            public void setType(Integer type) {
                this.type = type;
            }

            @Override
            public void setX(Double x) {
                this.x = x;
            }

            @Override
            public void setY(Double y) {
                this.y = y;
            }

            @Override
            public String serializedJSON() {
                // Instances built by fromMap return null here.
                return null;
            }
        };
    }
}
