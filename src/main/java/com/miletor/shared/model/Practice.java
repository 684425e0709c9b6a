/*
 * Describes a practice: a name, disabled, editable and feedback flags, an optional time limit and
 * an ordered list of Step objects. toMap and fromMap convert it to and from a plain Map, handing
 * each step to Step.toMap and Step.fromMap so that steps become nested maps. It extends Entity
 * rather than Identifiable, so it has no identifier of its own.
 */
package com.miletor.shared.model;


import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface Practice extends Entity {
    final static String PATH = ("");

    public Boolean getDisabled();

    public Boolean getEditable();

    public Boolean getFeedback();

    public String getName();

    public List<Step> getSteps();

    public Integer getTimeLimit();

    public String serializedJSON();

    public void setDisabled(Boolean disabled);

    public void setEditable(Boolean editable);

    public void setFeedback(Boolean feedback);

    public void setName(String name);

    public void setSteps(List<Step> steps);

    /**
     * Raw HashMap filled only with non-null properties, with steps written as a new list of maps
     * built by Step.toMap in the same order. Example: name Warmup, timeLimit 60 and three steps
     * give entries for name, steps (three maps) and timeLimit, while the null flags are left out.
     */
    public default Map<String, Object> toMap() {
        Map map = new HashMap();
        if (getName() != null) {
            map.put("name", getName());
        }
        if (getDisabled() != null) {
            map.put("disabled", getDisabled());
        }
        if (getFeedback() != null) {
            map.put("feedback", getFeedback());
        }
        if (getEditable() != null) {
            map.put("editable", getEditable());
        }
        if (getSteps() != null) {
            map.put("steps", getSteps().stream().map(step -> {
                return ((Step)step).toMap();
            }).collect(Collectors.toList()));
        }
        if (getTimeLimit() != null) {
            map.put("timeLimit", getTimeLimit());
        }
        return map;
    }

    public void setTimeLimit(Integer timeLimit);

    /**
     * Fields are read once, when the anonymous instance is built. steps is required: its value is
     * streamed directly, so a map without a steps list throws NullPointerException, while any
     * other missing key just gives null. Each step map passes through Step.fromMap into a new List
     * rather than the map's own list. Values must have the exact types cast here, such as Integer
     * for timeLimit, or ClassCastException is thrown.
     */
    public static Practice fromMap(Map<String, Object> map) {
        return new Practice() {
            String name = (String) map.get("name");
            Boolean disabled = (Boolean) map.get("disabled");
            Boolean feedback = (Boolean) map.get("feedback");
            Boolean editable = (Boolean) map.get("editable");
            List<Step> steps = (List<Step>) ((List<Map<String, Object>>) map.get("steps")).stream().map(stepMap -> Step.fromMap(stepMap)).collect(Collectors.toList());
            Integer timeLimit = (Integer) map.get("timeLimit");

            @Override
            public Boolean getDisabled() {
                return disabled;
            }

            @Override
            public Boolean getEditable() {
                return editable;
            }

            @Override
            public Boolean getFeedback() {
                return feedback;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<Step> getSteps() {
                return steps;
            }

            @Override
            public Integer getTimeLimit() {
                return timeLimit;
            }

            @Override
            public String serializedJSON() {
                return null;
            }

            @Override
            public void setDisabled(Boolean disabled) {
                this.disabled = disabled;
            }

            @Override
            public void setEditable(Boolean editable) {
                this.editable = editable;
            }

            @Override
            public void setFeedback(Boolean feedback) {
                this.feedback = feedback;
            }

            @Override
            public void setName(String name) {
                this.name = name;
            }

            @Override
            public void setSteps(List<Step> steps) {
                this.steps = steps;
            }

            @Override
            public void setTimeLimit(Integer timeLimit) {
                this.timeLimit = timeLimit;
            }
        };
    }

}
