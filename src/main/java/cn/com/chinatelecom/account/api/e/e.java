/*
 * Keeps one statistics record for an appId and renders it as a single JSON object through
 * toString. The start time is fixed when the object is built and the end time when b() is called.
 * The code, message and failure data come through setters that return the record, so calls can be
 * chained, and g() appends to a growing array of entries.
 */
package cn.com.chinatelecom.account.api.e;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One statistics record for an appId, from its opening to its closing. */
public class e {
	private final String appId;
	private final long start = System.currentTimeMillis();
	/**
	 * This stays 0 until b() is called, so a record rendered before then reports end as 0.
	 */
	private long end;
	private int code;
	private String message;
	private String failureData;
	private final JSONArray entries = new JSONArray();

	public e(String appId) {
		this.appId = appId;
	}

	public String a() {
		return appId;
	}

	/** Closes the record. */
	public void b() {
		end = System.currentTimeMillis();
	}

	public e a(int code) {
		this.code = code;
		return this;
	}

	public e e(String message) {
		this.message = message;
		return this;
	}

	public e d(String failureData) {
		this.failureData = failureData;
		return this;
	}

	/** Appends one data entry. */
	public void g(String data) {
		entries.put(data);
	}

	@Override
	public String toString() {
		try {
			// org.json's put with a null value removes the key. A message or failureData that was
			// never set therefore leaves "message" or "data" out of the JSON, rather than writing
			// a null field.
			return new JSONObject().put("appId", appId).put("start", start).put("end", end)
					.put("code", code).put("message", message).put("data", failureData)
					.put("entries", entries).toString();
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
