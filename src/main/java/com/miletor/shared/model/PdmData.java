/*
 * Holds a list of numeric model parameters with its creation date, session id and model version,
 * and converts to and from a plain Map. toMap writes only non-null properties, and fromMap reads
 * the same four keys back into an anonymous implementation. As a result, a map produced by toMap
 * round-trips to the same property values.
 */
package com.miletor.shared.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface PdmData extends Entity {
    final static String PATH = ("");

    /**
     * Keys match the property names. Null values are left out rather than stored as null, so an
     * instance with every property null yields an empty map.
     */
    public default Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        if (getCreated() != null) {
            map.put("created", getCreated());
        }
        if (getParameters() != null) {
            map.put("parameters", getParameters());
        }
        if (getSessionId() != null) {
            map.put("sessionId", getSessionId());
        }
        if (getModelVersion() != null) {
            map.put("modelVersion", getModelVersion());
        }

        return map;
    }

    /**
     * Fields are read once when the instance is built, so later replacements in the map are not
     * seen, but parameters is the very List instance the map holds. Missing keys leave fields
     * null. A value of another type, such as a Long for created, throws ClassCastException, and a
     * null map throws NullPointerException.
     */
    public static PdmData fromMap(Map<String, Object> map) {
        return new PdmData() {
            Date created = (Date) map.get("created");
            List<Number> parameters = (List<Number>) map.get("parameters");
            String sessionId = (String) map.get("sessionId");
            String modelVersion = (String) map.get("modelVersion");

            @Override
            public Date getCreated() {
                return created;
            }

            @Override
            public String getModelVersion() {
                return modelVersion;
            }

            @Override
            public List<Number> getParameters() {
                return parameters;
            }

            @Override
            public String getSessionId() {
                return sessionId;
            }

            @Override
            public String serializedJSON() {
                return null;
            }

            @Override
            public void setCreated(Date created) {
                this.created = created;
            }

            @Override
            public void setModelVersion(String modelVersion) {
                this.modelVersion = modelVersion;
            }

            @Override
            public void setParameters(List<Number> parameters) {
                this.parameters = parameters;
            }

            @Override
            public void setSessionId(String sessionId) {
                this.sessionId = sessionId;
            }
        };
    }

    public Date getCreated();

    public String getModelVersion();

    public List<Number> getParameters();

    public String getSessionId();

    public String serializedJSON();

    public void setCreated(Date created);

    public void setModelVersion(String modelVersion);

    public void setParameters(List<Number> parameters);

    public void setSessionId(String sessionId);

}
