/*
 * Holds a model record as map entries keyed by property name, with typed getters that cast
 * whatever is stored under each key.
 */
package com.miletor.shared.model.firebase;

import java.util.Date;
import java.util.List;

public class PdmData extends PojoBase implements com.miletor.shared.model.PdmData {

    @Override
    public String serializedJSON() {
        return null;
    }


    /**
     *
     * @return
     * The created
     */
    @Override
    public Date getCreated() {
        // A value under "created" that is not a Date makes this cast throw ClassCastException,
        // while an absent key returns null.
        return (Date) get("created");
    }

    /**
     *
     * @param created
     * The created
     */
    @Override
    public void setCreated(Date created) {
        put("created", created);
    }

    /**
     *
     * @return
     * The modelVersion
     */
    @Override
    public String getModelVersion() {
        return (String) get("modelVersion");
    }

    /**
     *
     * @param modelVersion
     * The modelVersion
     */
    @Override
    public void setModelVersion(String modelVersion) {
        put("modelVersion", modelVersion);
    }

    /**
     *
     * @return
     * The parameters
     */
    @Override
    public List<Number> getParameters() {
        // Unchecked cast: element types are not verified here, so a non-Number element fails only
        // when a caller reads it as a Number.
        return (List<Number>) get("parameters");
    }

    /**
     *
     * @param parameters
     * The parameters
     */
    @Override
    public void setParameters(List<Number> parameters) {
        put("parameters", parameters);
    }

    /**
     *
     * @return
     * The sessionId
     */
    @Override
    public String getSessionId() {
        return (String) get("sessionId");
    }

    /**
     *
     * @param sessionId
     * The sessionId
     */
    @Override
    public void setSessionId(String sessionId) {
        put("sessionId", sessionId);
    }

}
