/*
 * Contract for player entities that can tell whether another player is a friend.
 */
package com.miletor.shared.model.extensions;

import com.miletor.shared.model.Identifiable;

public interface Player extends Identifiable {
    boolean isFriend(com.miletor.shared.model.Player player);

}
