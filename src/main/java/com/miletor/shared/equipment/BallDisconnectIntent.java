/*
 * Intent announcing a ball disconnection, with the EQUIPMENT_DISCONNECTED action and the SESSION
 * category.
 */
package com.miletor.shared.equipment;

public class BallDisconnectIntent extends AbstractBallConnectionIntent {

    @Override
    protected String getActionImpl() {
        return "com.miletor.shared.equipment.action.EQUIPMENT_DISCONNECTED";
    }

}
