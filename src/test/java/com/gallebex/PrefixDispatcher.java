/*
 * Serves as the MockWebServer dispatcher for the screen tests. Tests register replies before or
 * during a run. The server thread calls dispatch for each request while the test thread reads the
 * recorded lists.
 */
package com.gallebex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Answers a test's MockWebServer: media files with a few bytes, every other request with the
 * latest reply whose path prefix matches (a null body drops the connection), else 404. It records
 * each request but the media files.
 */
public class PrefixDispatcher extends Dispatcher {

    /** The paths asked for, and the same as "METHOD path". */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {prefix, body}; copy-on-write lists let the server thread record and read
     * while the test thread adds replies.
     */
    private final List<String[]> replies = new CopyOnWriteArrayList<>();

    public void reply(String pathPrefix, String body) {
        // Adding at index 0 puts the newest reply first, and dispatch takes the first match. In
        // TagActTest, "/feed/collection/" is added after "/feed/" so that it wins for collection
        // paths.
        replies.add(0, new String[]{pathPrefix, body});
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        // Media paths get 64 zero bytes and are not recorded, so request counts in tests see only
        // API calls.
        if (path.startsWith("/media/")) return new MockResponse().setBody(new Buffer().write(new byte[64]));
        paths.add(path);
        // The recorded path includes the query string, e.g. "/feed/tag/sunset?max_id=6".
        calls.add(request.getMethod() + " " + path);
        for (String[] reply : replies) {
            if (path.startsWith(reply[0])) {
                return reply[1] == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : new MockResponse().setBody(reply[1]);
            }
        }
        return new MockResponse().setResponseCode(404);
    }
}
