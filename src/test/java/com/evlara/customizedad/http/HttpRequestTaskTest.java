/*
 * Runs HttpRequestTask synchronously through run() on the test thread, against the offers API
 * server and against small ad hoc HttpServers for replies that server does not give. RecordingTask
 * acts as its own listener and redirect callback and keeps every value it is handed, so each case
 * is one run followed by assertions on those fields. A fresh API server with two offers is started
 * before each test and stopped after it.
 */
package com.evlara.customizedad.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sybenex.sdk.HostDevice;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import offersapi.OffersApiStandIn;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    private OffersApiStandIn api;

    /** A caller's task that records what it, its listener and its redirect callback are told. */
    static class RecordingTask extends HttpRequestTask implements RequestListener, RedirectCallback {
        boolean recordHeaders = true;
        String body;
        List<String> redirects = new ArrayList<>();
        int statusCode;
        String reasonPhrase;
        Header[] requestHeaders;
        Header[] responseHeaders;
        int errorCode;
        Exception exception;
        /**
         * Start at -1 so a run that never reports a time fails the non-negative check.
         */
        long responseTime = -1;
        long totalTime = -1;

        RecordingTask(RequestParams params) {
            super(HostDevice.app(), params);
            // Replaces the task's client with one that reports redirects to this recorder; this
            // must happen before run().
            client = HttpClientFactory.createClient(context, this);
            setListener(this);
        }

        @Override
        protected void onResponse(HttpResponse response) {
            try {
                // A missing response or entity leaves the body null, as in the refused case.
                body = response == null || response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                // Turns a failure to read the body into a test failure, since onResponse declares
                // no checked exception.
                throw new AssertionError(e);
            }
        }

        @Override
        public long getTimeout() {
            return 5000;
        }

        public void onRedirect(String location) {
            redirects.add(location);
        }

        public void setResponseTime(long responseTime) {
            this.responseTime = responseTime;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public void setReasonPhrase(String reasonPhrase) {
            this.reasonPhrase = reasonPhrase;
        }

        public boolean isHeaderRecordEnabled() {
            return recordHeaders;
        }

        public void setRequestHeaders(Header[] headers) {
            requestHeaders = headers;
        }

        public void setResponseHeaders(Header[] headers) {
            responseHeaders = headers;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setTotalTime(long totalTime) {
            this.totalTime = totalTime;
        }
    }

    @Before
    public void startApi() throws Exception {
        api = HostDevice.start("{'offers': [{'id': '1', 'name': 'Gem Rush', 'thumbnail': true},"
                + " {'id': '2', 'name': 'Word Garden', 'thumbnail': true}]}");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void taskFollowsRedirectsAndPostsFormsAndBodies() throws Exception {
        // The API answers /aff_c with a redirect to /preview/1, which serves the offer's name as
        // text/html; the callback sees that one hop.
        RecordingTask get = new RecordingTask(new RequestParams(api.url("/aff_c?offer_id=1&aff_id=7")));
        get.run();
        assertEquals(Arrays.asList(api.url("/preview/1")), get.redirects);
        assertEquals(200, get.statusCode);
        assertEquals("OK", get.reasonPhrase);
        assertEquals("Gem Rush", get.body);
        assertTrue(Arrays.toString(get.responseHeaders).contains("Content-type: text/html"));
        // Total time covers at least the response time.
        assertTrue(get.responseTime >= 0 && get.totalTime >= get.responseTime);
        assertEquals(0, get.errorCode);

        // Answers /go with a relative Location and every other path by echoing its URI, so the
        // body shows how the redirect was resolved.
        HttpServer moving = HostDevice.serve(exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/go")) {
                exchange.getResponseHeaders().set("Location", "next?page=2");
                HostDevice.answer(exchange, 302, "");
            } else {
                HostDevice.answer(exchange, 200, exchange.getRequestURI().toString());
            }
        });
        RecordingTask relative = new RecordingTask(new RequestParams(HostDevice.url(moving, "/list/go")));
        relative.run();
        moving.stop(0);
        assertEquals(Arrays.asList("next?page=2"), relative.redirects);
        // next?page=2 resolves against /list/go to /list/next?page=2, while the callback got it
        // raw.
        assertEquals("/list/next?page=2", relative.body);

        RequestParams form = new RequestParams(api.apiUrl());
        // Form params make the task send a form POST; the API's getThumbnail method returns offer
        // 2's thumbnail.
        form.setFormParams(Arrays.asList(new BasicNameValuePair("Target", "Affiliate_Offer"),
                new BasicNameValuePair("Method", "getThumbnail"), new BasicNameValuePair("ids[]", "2")));
        RecordingTask formPost = new RecordingTask(form);
        formPost.run();
        assertTrue(formPost.body, formPost.body.contains("thumb-2.png"));

        RequestParams body = new RequestParams(api.apiUrl());
        // The same call as raw bytes: with no form params, the body is posted as is.
        body.setBody("Target=Affiliate_Offer&Method=getThumbnail&ids[]=1".getBytes(StandardCharsets.UTF_8));
        Header caller = new BasicHeader("X-Caller", "test");
        body.setHeaders(Arrays.asList(caller));
        RecordingTask bodyPost = new RecordingTask(body);
        bodyPost.run();
        assertTrue(bodyPost.body, bodyPost.body.contains("thumb-1.png"));
        // The recorded request headers are exactly the caller's list.
        assertArrayEquals(new Header[]{caller}, bodyPost.requestHeaders);
    }

    @Test
    public void taskReportsErrorCodesAndRecordsHeadersOnlyWhenAsked() throws Exception {
        // Binding port 0 and then closing the socket gets a free port that nothing listens on, so
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        RecordingTask refused = new RecordingTask(new RequestParams("http://127.0.0.1:" + closed.getLocalPort() + "/"));
        refused.run();
        // A refusal is expected to report -104 with the wrapped HttpHostConnectException and no
        // status.
        assertEquals(-104, refused.errorCode);
        assertTrue(refused.exception instanceof HttpHostConnectException);
        assertEquals(0, refused.statusCode);
        assertNull(refused.body);

        // A space makes the URL unparsable, so no request is built; the expected code is -99.
        RecordingTask unbuildable = new RecordingTask(new RequestParams(api.url("/a b")));
        unbuildable.run();
        assertEquals(-99, unbuildable.errorCode);

        // answer sends the 204 with length -1 and no body, and the task does not count that as an
        // error.
        HttpServer empty = HostDevice.serve(exchange -> HostDevice.answer(exchange, 204, ""));
        RecordingTask noBody = new RecordingTask(new RequestParams(HostDevice.url(empty, "/")));
        noBody.run();
        empty.stop(0);
        assertEquals(204, noBody.statusCode);
        assertEquals(0, noBody.errorCode);

        RecordingTask quiet = new RecordingTask(new RequestParams(api.url("/preview/2")));
        // With header recording off, both header fields stay null even on a 200.
        quiet.recordHeaders = false;
        quiet.run();
        assertEquals(200, quiet.statusCode);
        assertNull(quiet.requestHeaders);
        assertNull(quiet.responseHeaders);
    }
}
