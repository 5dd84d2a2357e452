package com.pushwoosh.e.a.a.a.i;

import android.content.SharedPreferences;

/**
 * Identity is the pair of wrapped preferences and listener, so an equal wrapper can be found and
 * removed from a listener set.
 */
public final class e implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final SharedPreferences a;
	private final SharedPreferences.OnSharedPreferenceChangeListener b;

	public e(SharedPreferences preferences, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		this.a = preferences;
		this.b = listener;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		}
		e other = (e) o;

		// Null fields are equal only to null fields, matching hashCode below.
		return (b != null ? b.equals(other.b) : other.b == null)
				&& (a != null ? a.equals(other.a) : other.a == null);
	}

	@Override
	public int hashCode() {
		int result = b != null ? b.hashCode() : 0;
		result = 31 * result + (a != null ? a.hashCode() : 0);
		return result;
	}

	// Forwards the change with the wrapped preferences instead of the notifying instance.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		this.b.onSharedPreferenceChanged(this.a, key);
	}
}
