/*
 * Checks statistics batching against a local HTTP server that queues each request body it
 * receives. The first test expects records that were closed or archived, together with entries
 * added to an archived record before the send, to arrive as one JSON array in a single POST. A
 * record opened after that send is expected to go out in a batch of its own. The second test
 * checks which fields a failed and a successful result leave in a record's JSON.
 */
package cn.com.chinatelecom.account.api.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class fTest {

    @Test
    public void closedAndArchivedRecordsGoOutInOneBatchAfterTheTimer() throws Exception {
        BlockingQueue<String> batches = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back when the report address is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            batches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            f.a(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort() + "/log");
            f.a("closed");
            f.b("closed", new JSONObject().put("result", 80000).put("msg", "timeout"), "step 2");
            f.a("closed", null, "entry");
            f.b("closed");
            f.a("archived");
            f.c("archived");
            f.a("second");
            f.c("second");
            assertEquals(1, f.a); // the second c() found the batch's timer pending
            // This entry is added after "archived" was handed over. The assertions below still
            // find it in the sent batch, as {"step":3} followed by "late", without the passed
            // object's "data" key.
            f.a("archived", new JSONObject().put("data", "big").put("step", 3), "late");

            // The batch is sent from a timer thread, so the test blocks for up to 15 seconds
            // instead of asserting at once.
            JSONArray batch = new JSONArray(batches.poll(15, TimeUnit.SECONDS));
            // The records are expected in the order they were closed or archived: closed,
            // archived, second.
            assertEquals(3, batch.length());
            JSONObject closed = batch.getJSONObject(0);
            assertEquals("closed", closed.getString("appId"));
            assertEquals(80000, closed.getInt("code"));
            assertEquals("step 2", closed.getString("data"));
            assertEquals("entry", closed.getJSONArray("entries").getString(0));
            JSONObject archived = batch.getJSONObject(1);
            assertEquals("archived", archived.getString("appId"));
            assertEquals("{\"step\":3}", archived.getJSONArray("entries").getString(0));
            assertEquals("late", archived.getJSONArray("entries").getString(1));
            assertEquals("second", batch.getJSONObject(2).getString("appId"));
            // No second request arrives, so all three records travelled in one POST.
            assertNull(batches.poll(1, TimeUnit.SECONDS));

            // Once the earlier batch has been sent, a new record starts a fresh batch and is
            // expected in a request of its own.
            f.a("next");
            f.c("next");
            assertEquals("next", new JSONArray(batches.poll(15, TimeUnit.SECONDS)).getJSONObject(0).getString("appId"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedResultCarriesItsDataAndSuccessDoesNot() throws Exception {
        // With a nonzero result, the third argument is kept as the record's data. The passed case
        // below, with result 0, keeps the message but has no "data" key.
        f.b("failed", new JSONObject().put("result", -1).put("msg", "denied"), "why");
        JSONObject failed = new JSONObject(f.a("failed").toString());
        assertEquals(-1, failed.getInt("code"));
        assertEquals("denied", failed.getString("message"));
        assertEquals("why", failed.getString("data"));

        f.b("passed", new JSONObject().put("result", 0).put("msg", "ok"), "why");
        JSONObject passed = new JSONObject(f.a("passed").toString());
        assertEquals("ok", passed.getString("message"));
        assertFalse(passed.has("data"));
    }
}
