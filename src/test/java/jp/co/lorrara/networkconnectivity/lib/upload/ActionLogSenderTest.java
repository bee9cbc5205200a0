/*
 * Checks how ActionLogSender reports a one-row send to its listener. It sends three times: to the
 * server's default log endpoint, to a base URL pointing at the download endpoint, and after the
 * server has stopped. The calls builder records the callback names in order, and it is cleared
 * before each later send so every assertion sees one send's callbacks only.
 */
package jp.co.lorrara.networkconnectivity.lib.upload;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import jp.co.lorrara.networkconnectivity.lib.LibraryTestSupport;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.util.PreferenceUtil;
import localserver.LocalServer;
import localserver.LorraraEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ActionLogSenderTest {

    private Application app;
    private LocalServer server;
    /**
     * Callback names joined in call order, such as "sent finished". onFinished follows either
     * outcome.
     */
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        app = LibraryTestSupport.freshApp();
        server = LibraryTestSupport.serve(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send() {
        new ActionLogSender(app, new ActionLogListener() {
            @Override
            public void onSent() {
                calls.append("sent ");
            }

            @Override
            public void onFailed() {
                calls.append("failed ");
            }

            @Override
            public void onFinished() {
                calls.append("finished");
            }
        }).sendLogs(Collections.singletonList(new ActionLog()));
    }

    /** Only 201 Created counts as sent; another answer and no answer are failures. */
    @Test
    public void onlyCreatedCountsAsSent() {
        send();
        assertEquals("sent finished", calls.toString());

        calls.setLength(0);
        // The download path is not the log endpoint, so the server answers with something other
        // than 201.
        PreferenceUtil.setServerBaseUrl(app, server.baseUrl() + LorraraEndpoints.DOWNLOAD);
        send();
        assertEquals("failed finished", calls.toString());

        calls.setLength(0);
        // With the server stopped the connection itself fails. This still reports failed and then
        // finished.
        server.stop();
        send();
        assertEquals("failed finished", calls.toString());
        // Only the first send reached the log endpoint, so exactly one body was recorded.
        assertEquals(1, server.lorrara.actionLogs.size());
    }
}
