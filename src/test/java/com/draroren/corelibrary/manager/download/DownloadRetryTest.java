/*
 * Checks that a failed download is retried and then either completes or is given up. The server
 * answers /flaky with 500 on its first request and with a body afterwards, and answers /missing
 * with 404 every time. mHits counts requests per path, which is what proves the number of
 * attempts. With retriesValue(1) and a single worker, both HIGH downloads should be requested
 * exactly twice. Only the download that still fails after its retry reports onDownloadFailed,
 * leaves no file and keeps a failed status.
 */
package com.draroren.corelibrary.manager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import br.com.draroren.oibookstore.AppTestSupport;

/**
 * A failed download waits and is tried again; after the configured retries it is given up, with the
 * failure told to its listener and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRetryTest {

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Concurrent because server handler threads update the counts while the test thread later
     * reads them.
     */
    private final Map<String, Integer> mHits = new ConcurrentHashMap<String, Integer>();
    private HttpServer mServer;

    @After
    public void stopServer() {
        // Stops at once after each test, freeing the port.
        mServer.stop(0);
    }

    @Test
    public void retriesThenCompletesOrGivesUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", (HttpExchange exchange) -> {
            final String path = exchange.getRequestURI().getPath();
            // merge returns the new count, e.g. 1 on the first /flaky request (answered 500) and 2
            // on the second (answered 200).
            final int hit = mHits.merge(path, 1, Integer::sum);
            // "/flaky" fails once and then answers; "/missing" is never there.
            if (path.equals("/flaky") && hit > 1) {
                final byte[] body = "book".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends no body; closing the exchange ends the response.
                exchange.sendResponseHeaders(path.equals("/flaky") ? 500 : 404, -1);
                exchange.close();
            }
        });
        mServer.start();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);

        final DownloadManager manager = DownloadManager.getInstance();
        manager.init(new DownloadConfiguration.Builder(RuntimeEnvironment.getApplication())
                .threadPoolSize(1).retriesValue(1).build());
        final DownloadManagerTest.Recorder flaky = new DownloadManagerTest.Recorder();
        final DownloadManagerTest.Recorder missing = new DownloadManagerTest.Recorder();
        final String flakyFile = new File(mFolder.getRoot(), "flaky.epub").getAbsolutePath();
        final String missingFile = new File(mFolder.getRoot(), "missing.epub").getAbsolutePath();
        // HIGH: each retry waits one second.
        manager.addDownload(url("/flaky"), flakyFile, flaky, Priority.HIGH);
        // Same priority as flaky; on the single worker it runs after or between flaky's attempts.
        final long missingId = manager.addDownload(url("/missing"), missingFile, missing, Priority.HIGH);

        AppTestSupport.idleUntil(() -> flaky.mDone && missing.mDone, 20000);
        // The first failed attempt of flaky gives only a status event, with no "failed"; start,
        // progress and complete come from the retry.
        assertEquals(Arrays.asList("status 4/512", "start", "status 2/256", "progress 100", "complete " + flakyFile,
                "status 8/256"), flaky.mEvents);
        // missing reports onDownloadFailed once, only after its retry has also failed, with
        // ERROR_UNKNOWN for the 404.
        assertEquals(Arrays.asList("status 4/512", "failed " + Download.ERROR_UNKNOWN,
                "status " + Download.STATUS_FAILED + "/" + Download.ERROR_UNKNOWN), missing.mEvents);
        assertEquals(Integer.valueOf(2), mHits.get("/flaky"));
        assertEquals(Integer.valueOf(2), mHits.get("/missing"));
        assertEquals(Download.STATUS_FAILED, manager.getDownload(missingId).getStatus());
        // The given-up download leaves nothing at its target path.
        assertFalse(new File(missingFile).exists());
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }
}
