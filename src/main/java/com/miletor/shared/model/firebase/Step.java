/*
 * Keeps step values in the key-value storage inherited from PojoBase under "limit", "type", "x"
 * and "y". Setters put the value under its key, and getters read it back.
 */
package com.miletor.shared.model.firebase;

public class Step extends PojoBase implements com.miletor.shared.model.Step {

    @Override
    public Integer getLimit() {
        // Read as a Number, so a stored Integer, Long or Double all work. intValue truncates, for
        // example 3.9 becomes 3. An absent key gives null.
        final Number limit = (Number) get("limit");
        return limit == null ? null : limit.intValue();
    }

    @Override
    public Integer getType() {
        final Number type = (Number) get("type");
        return type == null ? null : type.intValue();
    }

    @Override
    public Double getX() {
        final Number x = (Number) get("x");
        return x == null ? null : x.doubleValue();
    }

    @Override
    public Double getY() {
        final Number y = (Number) get("y");
        return y == null ? null : y.doubleValue();
    }

    @Override
    public void setLimit(Integer limit) {
        put("limit", limit);
    }

    @Override
    public void setType(Integer type) {
        put("type", type);
    }

    @Override
    public void setX(Double x) {
        put("x", x);
    }

    @Override
    public void setY(Double y) {
        put("y", y);
    }

    @Override
    public String serializedJSON() {
        return null;
    }

}
