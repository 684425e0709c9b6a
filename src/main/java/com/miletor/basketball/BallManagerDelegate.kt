/*
 * Picks the shot and shooter classifiers for each ball on behalf of the ball manager. Both
 * classifiers are built once in Application and passed in, so every ball of one kind shares the
 * same classifier instance.
 */
package com.miletor.basketball

import com.miletor.shared.equipment.BallManager
import com.miletor.shared.equipment.model.Ball
import com.miletor.shared.equipment.model.android.AndroidConnectionOrientedBLEBall
import com.miletor.tensorflow.TF2FullShotClassifierV3
import com.miletor.tensorflow.TF2ShotClassifierV3
import recognition.SensorTracker

class BallManagerDelegate(
    private val full3ChShotClassifier: TF2FullShotClassifierV3,
    private val shotClassifier: TF2ShotClassifierV3,
    private val application: Application
) : BallManager.Delegate {

    override fun getShotClassifier(ball: Ball?): SensorTracker.ShotClassifier<*>? {
        return when (ball) {
            is AndroidConnectionOrientedBLEBall -> {
                // Only connection-oriented BLE balls whose delegate streams get the full
                // classifier. Every other ball, including a null ball, gets the regular
                // shotClassifier.
                when (ball.isStreamingDelegate) {
                    true -> full3ChShotClassifier
                    else -> {
                        "Using regular channel delegate for ${ball.javaClass.simpleName}"
                        shotClassifier
                    }
                }
            }
            else -> {
                shotClassifier
            }
        }
    }

    /**
     * Comes from the bound ShootService, so it is null until the service has connected.
     */
    override fun getShooterClassifier(ball: Ball?): SensorTracker.ShooterSource? = application.shootService?.shooterClassifier
}
