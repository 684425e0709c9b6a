/*
 * Intent announcing that a ball was lost, with the EQUIPMENT_LOST action and the DISCOVERY
 * category.
 */
package com.miletor.shared.equipment;

public class BallLostIntent extends AbstractBallLostAndFoundIntent {

    @Override
    protected String getActionImpl() {
        return "com.miletor.shared.equipment.action.EQUIPMENT_LOST";
    }
}
