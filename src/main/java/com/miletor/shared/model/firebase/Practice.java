package com.miletor.shared.model.firebase;

import java.util.List;

/**
 * Map-backed practice definition. Boolean and String getters cast directly, while timeLimit is
 * read through Number.
 */
public class Practice extends PojoBase implements com.miletor.shared.model.Practice {

    @Override
    public String serializedJSON() {
        return null;
    }

    /**
     * 
     * @return
     *     The disabled
     */
    @Override
    public Boolean getDisabled() {
        // A missing key returns null, not false, so callers must check for null before unboxing.
        return (Boolean) get("disabled");
    }

    /**
     * 
     * @param disabled
     *     The disabled
     */
    @Override
    public void setDisabled(Boolean disabled) {
        put("disabled", disabled);
    }

    /**
     * 
     * @return
     *     The editable
     */
    @Override
    public Boolean getEditable() {
        return (Boolean) get("editable");
    }

    /**
     * 
     * @param editable
     *     The editable
     */
    @Override
    public void setEditable(Boolean editable) {
        put("editable", editable);
    }

    /**
     * 
     * @return
     *     The feedback
     */
    @Override
    public Boolean getFeedback() {
        return (Boolean) get("feedback");
    }

    /**
     * 
     * @param feedback
     *     The feedback
     */
    @Override
    public void setFeedback(Boolean feedback) {
        put("feedback", feedback);
    }

    /**
     * 
     * @return
     *     The name
     */
    @Override
    public String getName() {
        return (String) get("name");
    }

    /**
     * 
     * @param name
     *     The name
     */
    @Override
    public void setName(String name) {
        put("name", name);
    }

    /**
     * 
     * @return
     *     The steps
     */
    @Override
    public List<com.miletor.shared.model.Step> getSteps() {
        // Unchecked cast: elements are not verified as Step until a caller uses them.
        return (List<com.miletor.shared.model.Step>) get("steps");
    }

    /**
     * 
     * @param steps
     *     The steps
     */
    @Override
    public void setSteps(List<com.miletor.shared.model.Step> steps) {
        put("steps", steps);
    }

    /**
     * 
     * @return
     *     The timeLimit
     */
    @Override
    public Integer getTimeLimit() {
        Object o = get("timeLimit");
        // Reading through Number accepts either a Long or a Double. A Double such as 30.5 becomes
        // 30.
        return o == null ? null : ((Number)o).intValue();
    }

    /**
     * 
     * @param timeLimit
     *     The timeLimit
     */
    @Override
    public void setTimeLimit(Integer timeLimit) {
        put("timeLimit", timeLimit);
    }

}
