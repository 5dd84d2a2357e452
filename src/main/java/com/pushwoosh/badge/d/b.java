/*
 * Request that sends one badge count under the "badge" parameter to the "setBadge" method; the
 * Void type means it yields no parsed result.
 */
package com.pushwoosh.badge.d;

import com.pushwoosh.internal.network.LoggableRequest;
import com.pushwoosh.internal.network.PushRequest;

import org.json.JSONException;
import org.json.JSONObject;

class b extends PushRequest<Void> implements LoggableRequest {
	private int badgeCount;

	b(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	@Override
	protected void buildParams(JSONObject params) throws JSONException {
		params.put("badge", badgeCount);
	}

	@Override
	public String getMethod() {
		return "setBadge";
	}
}
