// Stand-in for Pushwoosh's in-app resource (inapp.j.l.b): one element of a getInApps answer's "inApps" array.
package com.pushwoosh.inapp.j.l;

import org.json.JSONException;
import org.json.JSONObject;

public class b {
	private final String a;
	private final String b;

	/** Throws JSONException when the element has no "code" or no "url". */
	public b(JSONObject inApp) throws JSONException {
		this.a = inApp.getString("code");
		this.b = inApp.getString("url");
	}

	public String getCode() {
		return a;
	}

	public String getUrl() {
		return b;
	}
}
