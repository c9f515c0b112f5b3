/*
 * Keeps one open e record per appId in openRecords, created on first lookup by a(String), and
 * moves it out when it is closed. b(String) parks the closed record in the single field d, while
 * c(String) appends it to the list c and, unless a timer is already pending, schedules g after 8
 * seconds. sendBatch drains d and c under the class lock and passes their string forms to b.a.
 * Most entry points print and swallow any error.
 */
package cn.com.chinatelecom.account.api.e;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

import cn.com.chinatelecom.account.a.b;

public class f {

	private static Map<String, e> openRecords = new HashMap<>();

	static e d = null;
	static List<e> c = new ArrayList<>();

	/**
	 * 1 while a timer from c(String) is pending; sendBatch sets it back to 0, so at most one timer
	 * is scheduled between flushes.
	 */
	static int a = 0;

	public static synchronized e a(String appId) {
		try {
			e entry = null;

			if (openRecords.containsKey(appId)) {
				entry = openRecords.get(appId);
			}

			if (entry == null) {
				entry = new e(appId);

				openRecords.put(appId, entry);
			}

			return entry;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Reached only if the map access throws; this record is returned but not stored.
		return new e(appId);
	}

	// Sends the last closed record and all archived records in one batch
	static void sendBatch(Context ctx) {
		if (ctx == null) {
			return;
		}
		try {
			List<String> logs = new ArrayList<>();

			// The lock covers only the draining; b.a runs after it is released.
			synchronized (f.class) {
				if (d != null) {
					logs.add(d.toString());
					d = null;
				}
				for (e entry : c) {
					logs.add(entry.toString());
				}
				a = 0;
				c.clear();
			}

			if (logs.isEmpty()) {
				return;
			}
			b.a(ctx, logs);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void a(Context ctx, String url) {
		b.a(ctx, url);
	}

	public static synchronized void a(String appId, JSONObject jsonobject, String data) {
		try {
			if (openRecords.containsKey(appId)) {
				openRecords.get(appId).g(data);
			} else if (c.size() > 0) {
				for (e entry : c) {
					if (entry.a() != null && entry.a().equals(appId) && jsonobject != null) {
						jsonobject.remove("data");
						entry.g(jsonobject.toString());
						entry.g(data);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static synchronized void b(String appId) {
		try {
			if (openRecords.containsKey(appId)) {
				d = openRecords.get(appId);
				d.b();

				openRecords.remove(appId);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void b(String appId, JSONObject jsonobject, String data) {
		try {
			int code = jsonobject.optInt("result");
			String message = jsonobject.optString("msg");
			// A nonzero result also passes data to d; zero keeps only code and message.
			if (code != 0) {
				a(appId).a(code).e(message).d(data);
			} else {
				a(appId).a(code).e(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public static void c(String appId) {
		try {
			boolean flush = false;
			e entry = null;

			synchronized (f.class) {
				if (openRecords.containsKey(appId)) {
					entry = openRecords.get(appId);
					entry.b();

					c.add(entry);
					openRecords.remove(appId);
				}

				if (a == 1 || c.isEmpty()) {
					flush = false;
				} else {
					flush = true;
					a = 1;
				}
			}

			if (flush) {
				Timer t = new Timer();
				t.schedule(new g(t), 8000L);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
