// Stand-in for Pushwoosh's preference store (e.a.a.a.e) as n.a uses it: kept in a SharedPreferences file.
package com.pushwoosh.e.a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public class e {
	private final SharedPreferences preferences;

	public e(Context context, String name) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public f edit() {
		return new f(preferences.edit());
	}
}
