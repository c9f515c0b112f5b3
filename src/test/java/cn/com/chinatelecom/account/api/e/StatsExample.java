package cn.com.chinatelecom.account.api.e;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: plays the login SDK caller's part against the report server given with
 * -Dstats.url, then waits for the batch. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsExample {

    @Test
    public void reportTwoRecords() throws Exception {
        f.a(RuntimeEnvironment.getApplication(), System.getProperty("stats.url"));
        f.a("app-login");
        f.a("app-prefetch");
        f.b("app-login", new JSONObject().put("result", 80001).put("msg", "network error"), "socket timeout");
        f.b("app-prefetch", new JSONObject().put("result", 0).put("msg", "success"), "");
        f.a("app-login", null, "retried once");
        f.a("app-prefetch", null, "token cached");
        f.b("app-login");
        f.c("app-prefetch");
        System.out.println("records closed; the batch goes out in about 8 seconds");
        Thread.sleep(10000);
    }
}
