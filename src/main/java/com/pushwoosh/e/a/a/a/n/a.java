/*
 * Moves stored entries from a list of SharedPreferences files into a single destination. The list
 * is copied when the object is built. a(dst) then walks it in order, and for each non-empty source
 * it copies every value through the editor returned by destination.edit() and commits
 * synchronously. The source is cleared only when that commit returns true, so a failed commit
 * leaves the source data in place.
 */
package com.pushwoosh.e.a.a.a.n;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.pushwoosh.e.a.a.a.e;
import com.pushwoosh.e.a.a.a.f;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class a {
	private final List<SharedPreferences> files = new ArrayList<>();

	public a(List<SharedPreferences> files) {
		this.files.addAll(files);
	}

	// Copies every entry into the destination and clears the source once the copy is committed.
	@SuppressLint("ApplySharedPref")
	private void moveAll(SharedPreferences source, e destination) {
		Map<String, ?> keysValues = source.getAll();
		// An empty source needs no copy and no clear, so no editor is opened for it.
		if (keysValues.isEmpty()) {
			return;
		}
		f dstEditor = destination.edit();
		for (String key : keysValues.keySet()) {
			copyValue(keysValues, dstEditor, key);
		}
		if (dstEditor.commit()) {
			source.edit().clear().commit();
		}
	}

	/**
	 * A value of any type other than String, Set, Integer, Long, Float or Boolean is skipped. The
	 * checks are separate ifs, but a value can match at most one of them.
	 */
	private void copyValue(Map<String, ?> keysValues, f dstEditor, String key) {
		Object value = keysValues.get(key);
		if (value instanceof String) {
			dstEditor.putString(key, (String) value);
		}
		if (value instanceof Set) {
			dstEditor.putStringSet(key, (Set<String>) value);
		}
		if (value instanceof Integer) {
			dstEditor.putInt(key, (Integer) value);
		}
		if (value instanceof Long) {
			dstEditor.putLong(key, (Long) value);
		}
		if (value instanceof Float) {
			dstEditor.putFloat(key, (Float) value);
		}
		if (value instanceof Boolean) {
			dstEditor.putBoolean(key, (Boolean) value);
		}
	}

	public void a(e dst) {
		for (SharedPreferences sharedPreferences : this.files) {
			moveAll(sharedPreferences, dst);
		}
	}
}
