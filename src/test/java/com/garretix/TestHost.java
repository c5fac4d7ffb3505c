package com.garretix;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tests need of the app's surroundings: a database of the test's own application, and a
 * backend listening where the upload setting points.
 */
class TestHost {
    /** DatabaseHelper's single instance outlives a test; each test opens its own. */
    static DatabaseHelper freshDatabase(Context context) throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DatabaseHelper.getInstance(context);
    }

    /** Waits, at most 5 s each, for the uploads that the app has started. */
    static void awaitUploads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SendMeasurementThread) {
                thread.join(5000);
            }
        }
    }

    /** Keeps each body it receives and the last Authorization header, and answers status. */
    static class Backend implements AutoCloseable {
        final List<String> received = new CopyOnWriteArrayList<>();
        volatile String session;
        private HttpServer server;

        Backend(Context context, final int status) throws IOException {
            URL url = new URL(context.getString(R.string.measurement_upload_url));
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            server.createContext(url.getPath(), new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    session = exchange.getRequestHeaders().getFirst("Authorization");
                    exchange.sendResponseHeaders(status, -1);
                    exchange.close();
                }
            });
            server.start();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
