/*
 * Request for the "getInApps" method. It sends the language code of the default locale and turns
 * the response into a list of b objects.
 */
package com.pushwoosh.inapp.j;

import androidx.annotation.NonNull;

import com.pushwoosh.inapp.j.l.b;
import com.pushwoosh.internal.network.LoggableRequest;
import com.pushwoosh.internal.network.PushRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class a extends PushRequest<List<b>> implements LoggableRequest {
	@Override
	protected void buildParams(JSONObject params) throws JSONException {
		params.put("language", Locale.getDefault().getLanguage());
	}

	@Override
	public String getMethod() {
		return "getInApps";
	}

	@Override
	public List<b> parseResponse(@NonNull JSONObject response) throws JSONException {
		// Without an "inApps" key the result stays the immutable empty list. With that key, each
		// array element becomes one b, in array order, in a list sized to the array.
		List<b> result = Collections.emptyList();
		if (response.has("inApps")) {
			JSONArray inApps = response.getJSONArray("inApps");
			result = new ArrayList<>(inApps.length());
			for (int i = 0; i < inApps.length(); i++) {
				result.add(new b(inApps.getJSONObject(i)));
			}
		}
		return result;
	}
}
