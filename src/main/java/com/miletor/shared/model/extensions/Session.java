/*
 * Contract for identifiable sessions that accept a classification map from strings to integers.
 */
package com.miletor.shared.model.extensions;

import com.miletor.shared.model.Identifiable;

import java.util.Map;

public interface Session extends Identifiable {
    void setClassification(Map<String, Integer> map);
}
