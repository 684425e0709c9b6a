/*
 * Intent announcing a ball connection, with the EQUIPMENT_CONNECTED action and the SESSION
 * category.
 */
package com.miletor.shared.equipment;

public class BallConnectIntent extends AbstractBallConnectionIntent {

    @Override
    protected String getActionImpl() {
        return "com.miletor.shared.equipment.action.EQUIPMENT_CONNECTED";
    }


}
