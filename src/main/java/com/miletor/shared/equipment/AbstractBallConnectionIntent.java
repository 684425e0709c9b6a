/*
 * Ball event intent base that adds the SESSION category to the connect and disconnect intents.
 */
package com.miletor.shared.equipment;

public abstract class AbstractBallConnectionIntent extends AbstractBallEventIntent {

    public AbstractBallConnectionIntent(){
        super();
        super.addCategory("com.miletor.shared.equipment.category.SESSION");
    }
}
