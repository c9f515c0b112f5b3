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

	private static Map b_3 = new HashMap();

	static e d = null;
	static List c = new ArrayList();

	static int a = 0;

	/**
	 * Returns appId's open record, creating and registering it if absent; if that throws, an
	 * unregistered record is returned, never null.
	 */
	public static synchronized e a(String appId) {
		try {
			e entry = null;

			if (b_3.containsKey(appId)) {
				entry = (e) b_3.get(appId);
			}

			if (entry == null) {
				entry = new e(appId);

				b_3.put(appId, entry);
			}

			return entry;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new e(appId);
	}

	// Sends the last closed record and all archived records in one batch
	static void access$12900(Context ctx) {
		if (ctx == null) {
			return;
		}
		try {
			List logs = new ArrayList();

			// Records are moved out under the class lock so concurrent closes land in this batch
			// or the next; the send runs outside the lock.
			synchronized (f.class) {
				if (d != null) {
					logs.add(d.toString());
					d = null;
				}
				for (e entry : (List<e>) c) {
					logs.add(entry.toString());
				}
				// Resetting a lets the next c() schedule a new timer.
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
			if (b_3.containsKey(appId)) {
				((e) b_3.get(appId)).g(data);
			} else if (c.size() > 0) {
				for (e entry : (List<e>) c) {
					if (entry.a() != null && entry.a().equals(appId) && jsonobject != null) {
						// Removes "data" from the caller's object before appending it.
						jsonobject.remove("data");
						entry.g(jsonobject.toString());
						entry.g(data);
					}
				}
			}
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
	}

	public static synchronized void b(String appId) {
		try {
			if (b_3.containsKey(appId)) {
				// Replaces any earlier closed record not yet sent.
				d = (e) b_3.get(appId);
				d.b();

				b_3.remove(appId);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void b(String appId, JSONObject jsonobject, String data) {
		try {
			int i = jsonobject.optInt("result");
			String s = jsonobject.optString("msg");
			if (i != 0) {
				e statRecord = a(appId);
				statRecord.a(i).e(s).d(data);
			} else {
				e statRecord = a(appId);
				statRecord.a(i).e(s);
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
				if (b_3.containsKey(appId)) {
					entry = (e) b_3.get(appId);
					entry.b();

					c.add(entry);
					b_3.remove(appId);
				}

				// a == 1 means a timer is already pending, so each batch gets only one 8-second
				// timer.
				if (a == 1 || c.isEmpty()) {
					flush = false;
				} else {
					flush = true;
					a = 1;
				}
			}

			if (flush) {
				Timer t = new Timer();
				g task = new g(t);
				t.schedule(task, 8000L);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
