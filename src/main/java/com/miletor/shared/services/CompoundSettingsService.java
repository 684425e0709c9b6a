/*
 * Combines several settings services into one read-only view, kept as a singleton created on first
 * request. Each lookup asks the services in list order and returns the first non-null answer, or
 * null when none has one. Every write and preference-adding method throws
 * UnsupportedOperationException. Services added later go to the front of the list, so they are
 * asked before older ones.
 */
package com.miletor.shared.services;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundSettingsService implements SettingsService {
	
	private List<SettingsService> settingsServices = new ArrayList<>();
	
	private static CompoundSettingsService singleton;
	

	private CompoundSettingsService() {}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized CompoundSettingsService getInstance() {
		if (singleton == null) {
			singleton = new CompoundSettingsService();
		}
		return singleton;
	}
	
	public String getSettingsAsJSON() {
		// Delegates with a null filter, which each service receives unchanged.
		return getSettingsAsJSON(null);
	}
	
	public List<Number> optionsForPreferenceKey(final String key) {
		// For example, if the newest service returns null for the key and an older one returns [1,
		// 2], the result is [1, 2].
		Optional<List<Number>> optional = settingsServices.stream().map(s -> s.optionsForPreferenceKey(key)).filter(o -> o != null).findFirst();
		return optional.isPresent() ? optional.get() : null;
	}
	
	public void setPreferenceKey(final String key, final Integer option) {
		throw new UnsupportedOperationException();
	}
	
	public Object settingForPreferenceKey(final String key) {
		Optional<Object> optional = settingsServices.stream().map(s -> s.settingForPreferenceKey(key)).filter(o -> o != null).findFirst();
		return optional.isPresent() ? optional.get() : null;
	}
	

	public String getSettingsAsJSON(final Map filter) {
		Optional<String> optional = settingsServices.stream().map(s -> s.getSettingsAsJSON(filter)).filter(o -> o != null).findFirst();
		return optional.isPresent() ? optional.get() : null;
	}

	public void setPreferenceKey(String key, Long i) {
		throw new UnsupportedOperationException();
	}
	
	public void setPreferenceKey(String key, String s) {
		throw new UnsupportedOperationException();
	}

	public void setPreferenceKey(String key, Double d) {
		throw new UnsupportedOperationException();
	}

	public void setPreferenceKey(String key, Set<String> s) {
		throw new UnsupportedOperationException();
	}

	public void addPreference(SettingsService.Preference preference) {
		throw new UnsupportedOperationException();
	}

	public void addPreferences(Configurable configurable) {
		throw new UnsupportedOperationException();
	}

	public void addSettingsService(final SettingsService service) {
		// Inserting at index 0 makes the newest service answer first.
		settingsServices.add(0, service);
	}

	public void removeSettingsService(final SettingsService service) {
		settingsServices.remove(service);
	}

	public void setSettingsServices(List<SettingsService> settingsServices) {
		// The list is kept by reference, so later add and remove calls change the caller's list,
		// which must therefore be mutable.
		this.settingsServices = settingsServices;
	}
}
