// Stand-in for Pushwoosh's PushRequest: a request's body comes from buildParams, its name from getMethod().
package com.pushwoosh.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushRequest<T> {

	protected abstract void buildParams(JSONObject params) throws JSONException;

	public abstract String getMethod();

	/** Turns the server's answer into the result; null unless overridden. */
	public T parseResponse(JSONObject response) throws JSONException {
		return null;
	}

	/** The request body, as the SDK sends it under getMethod(). */
	public JSONObject getParams() throws JSONException {
		JSONObject params = new JSONObject();
		buildParams(params);
		return params;
	}
}
