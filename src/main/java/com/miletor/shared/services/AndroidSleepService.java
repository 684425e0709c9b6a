/*
 * Keeps the CPU running through a partial wake lock. init must run after powerManager is set and
 * before preventSleep or allowSleep, since both use the lock it creates.
 */
package com.miletor.shared.services;

import android.os.PowerManager;

public class AndroidSleepService implements SleepService {

	PowerManager.WakeLock wakeLock;
	
	PowerManager powerManager;
	
	protected AndroidSleepService() {
		// protected constructor for injection
	}

	@Override
	public void allowSleep() {
		// Wake locks count references by default, so the device may sleep only once each acquire
		// has a matching release.
		wakeLock.release();
	}
	
	public void init() {
		 wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
                 "My Tag");
	}

	@Override
	public void preventSleep() {
		wakeLock.acquire();
	}


}
