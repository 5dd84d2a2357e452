// Stand-in for Pushwoosh's preference store editor (e.a.a.a.f): typed puts and commit on a SharedPreferences editor.
package com.pushwoosh.e.a.a.a;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Each put forwards to the wrapped SharedPreferences.Editor and returns this for chaining, and
 * commit() writes synchronously, returning whether it succeeded.
 */
public class f {
	private final SharedPreferences.Editor editor;

	public f(SharedPreferences.Editor editor) {
		this.editor = editor;
	}

	public f putString(String key, String value) {
		editor.putString(key, value);
		return this;
	}

	public f putStringSet(String key, Set<String> value) {
		editor.putStringSet(key, value);
		return this;
	}

	public f putInt(String key, int value) {
		editor.putInt(key, value);
		return this;
	}

	public f putLong(String key, long value) {
		editor.putLong(key, value);
		return this;
	}

	public f putFloat(String key, float value) {
		editor.putFloat(key, value);
		return this;
	}

	public f putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		return this;
	}

	public boolean commit() {
		return editor.commit();
	}
}
