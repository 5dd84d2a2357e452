// Stand-in for Pushwoosh's in-app resource (inapp.j.l.b): one element of a getInApps answer's "inApps" array.
package com.pushwoosh.inapp.j.l;

import org.json.JSONException;
import org.json.JSONObject;

public class b {
	private final String code;
	private final String url;

	/** Throws JSONException when the element has no "code" or no "url". */
	public b(JSONObject inApp) throws JSONException {
		this.code = inApp.getString("code");
		this.url = inApp.getString("url");
	}

	public String getCode() {
		return code;
	}

	public String getUrl() {
		return url;
	}
}
