package com.miletor.shared.services;

import java.util.List;
import java.util.Map;

/**
 * <b>RemoteConfigService</b> is an interface describing a gateway to the remote config system.
 *
 */
public interface RemoteConfigService {

    /**
     * Boxed return types let an implementation return null for a key.
     */
    String getString(String key);

    Long getLong(String key);

    Double getDouble(String key);

    Boolean getBoolean(String key);

    <K,V> Map<K,V> getMap(String key);

    <T>List<T> getList(String key);
}
