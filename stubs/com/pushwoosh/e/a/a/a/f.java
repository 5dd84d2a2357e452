// Stand-in for Pushwoosh's preference store editor (e.a.a.a.f): typed puts and commit on a SharedPreferences editor.
package com.pushwoosh.e.a.a.a;

import android.content.SharedPreferences;

import java.util.Set;

public class f {
	private final SharedPreferences.Editor a;

	public f(SharedPreferences.Editor editor) {
		this.a = editor;
	}

	public f putString(String key, String value) {
		a.putString(key, value);
		return this;
	}

	public f putStringSet(String key, Set<String> value) {
		a.putStringSet(key, value);
		return this;
	}

	public f putInt(String key, int value) {
		a.putInt(key, value);
		return this;
	}

	public f putLong(String key, long value) {
		a.putLong(key, value);
		return this;
	}

	public f putFloat(String key, float value) {
		a.putFloat(key, value);
		return this;
	}

	public f putBoolean(String key, boolean value) {
		a.putBoolean(key, value);
		return this;
	}

	public boolean commit() {
		return a.commit();
	}
}
