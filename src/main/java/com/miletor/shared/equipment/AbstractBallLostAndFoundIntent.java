/*
 * Ball event intent base that adds the DISCOVERY category to the found and lost intents.
 */
package com.miletor.shared.equipment;

public abstract class AbstractBallLostAndFoundIntent extends AbstractBallEventIntent {

    public AbstractBallLostAndFoundIntent(){
        super();
        super.addCategory("com.miletor.shared.equipment.category.DISCOVERY");
    }
}
