package cn.com.chinatelecom.account.a;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The statistics reporter: POSTs batches of records to the report address. */
public class b {
	private static Context context;
	private static String url;

	/** Keeps the application context and the address that records are sent to. */
	public static void a(Context ctx, String address) {
		context = ctx.getApplicationContext();
		url = address;
	}

	public static Context a() {
		return context;
	}

	/** POSTs the records (JSON objects as strings) as one JSON array; nothing without an address. */
	public static void a(Context ctx, List<String> logs) throws Exception {
		if (url == null) {
			return;
		}
		JSONArray batch = new JSONArray();
		for (String log : logs) {
			batch.put(new JSONObject(log));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
			}
			connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
