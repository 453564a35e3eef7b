/*
 * Checks that the application class declared in the manifest sets up shared static state and an
 * HTTP client that stores cookies. The cookie test makes three requests in order. The first gets a
 * Set-Cookie, the second must send it back, and the third, made after initHttpClient rebuilds the
 * client, must still send it, so the cookie store outlives any one client.
 */
package com.gallebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import vv.ddcc.Api;
import vv.ddcc.AppFonts;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private static void get(OkHttpClient client, MockWebServer server) throws Exception {
        // execute is synchronous, and closing the response releases the connection before the next
        // call.
        client.newCall(new Request.Builder().url(server.url("/")).build()).execute().close();
    }

    @Test
    public void startsFromTheManifest() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The application is the one Robolectric built from the manifest, and getInstance must
        // return that same object.
        assertSame(app, MyApplication.getInstance());
        assertTrue(app.nativeStrings.isEmpty());
        assertNotNull(AppFonts.typeface);
        assertNotNull(Api.ApiClient);
        assertTrue(AppFonts.screenWidth > 0);
    }

    @Test
    public void httpClientKeepsCookies() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sessionid=abc; Path=/"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.start();
        MyApplication app = MyApplication.getInstance();
        get(app.getHttpClient(), server);
        // takeRequest returns requests in arrival order, so each check matches the call made just
        // before it.
        assertNull(server.takeRequest().getHeader("Cookie"));
        get(app.getHttpClient(), server);
        assertEquals("sessionid=abc", server.takeRequest().getHeader("Cookie"));
        app.initHttpClient();
        get(app.getHttpClient(), server);
        assertEquals("sessionid=abc", server.takeRequest().getHeader("Cookie"));
        server.shutdown();
    }
}
