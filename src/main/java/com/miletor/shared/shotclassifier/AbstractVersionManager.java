package com.miletor.shared.shotclassifier;

public abstract class AbstractVersionManager implements VersionManager {
    /**
     * Uses "1" as the default version when the model has no version of its own.
     */
    protected String getVersion(final String modelName) {
        return getVersion(modelName, "1");
    }

    protected abstract String getVelocityModelName();

    @Override
    public String getVelocityModelVersion() {
        // Looks up the version under the name given by the subclass.
        return getVersion(getVelocityModelName());
    }

    /**
     * Returns the model version if this class has a model associated to it, the default value otherwise
     *
     * @param defaultValue the default value to use if the model isn't found
     * @return the version string
     */
    protected abstract String getVersion(String modelName, String defaultValue);
}
