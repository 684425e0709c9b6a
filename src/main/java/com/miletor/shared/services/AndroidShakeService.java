/*
 * Returns the sensor service held in a protected field, which a subclass or injector must fill in.
 */
package com.miletor.shared.services;

public class AndroidShakeService extends ShakeService {

	protected SensorService sensorService;

	protected AndroidShakeService() {
		// protected constructor for injection
	}

	@Override
	public SensorService getSensorService() {
		return this.sensorService;
	}

}
