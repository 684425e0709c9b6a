/*
 * Intent announcing that a ball was discovered, with the EQUIPMENT_FOUND action and the DISCOVERY
 * category.
 */
package com.miletor.shared.equipment;

public class BallFoundIntent extends AbstractBallLostAndFoundIntent {

    @Override
    protected String getActionImpl() {
        return "com.miletor.shared.equipment.action.EQUIPMENT_FOUND";
    }

}
