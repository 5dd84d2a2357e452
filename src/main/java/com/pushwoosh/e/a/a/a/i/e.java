/*
 * Wraps a preference-change listener together with a SharedPreferences instance, so that changes
 * are reported to the listener with that instance as their source. Two wrappers are equal when
 * both their listener and their preferences are equal, so a wrapper rebuilt from the same pair
 * matches and hashes like the first one.
 */
package com.pushwoosh.e.a.a.a.i;

import android.content.SharedPreferences;

public final class e implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final SharedPreferences preferences;
	private final SharedPreferences.OnSharedPreferenceChangeListener listener;

	public e(SharedPreferences preferences, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		this.preferences = preferences;
		this.listener = listener;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		}
		e other = (e) o;

		// A null field matches only a null field, and the getClass check above keeps any other
		// class from comparing equal.
		return (listener != null ? listener.equals(other.listener) : other.listener == null)
				&& (preferences != null ? preferences.equals(other.preferences) : other.preferences == null);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, with null counting as 0, so equal wrappers always
		// share a hash.
		int result = listener != null ? listener.hashCode() : 0;
		result = 31 * result + (preferences != null ? preferences.hashCode() : 0);
		return result;
	}

	// Forwards the change with the wrapped preferences instead of the notifying instance.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences notifying, String key) {
		this.listener.onSharedPreferenceChanged(this.preferences, key);
	}
}
