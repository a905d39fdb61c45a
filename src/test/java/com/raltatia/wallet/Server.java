package com.raltatia.wallet;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A wallet server on this machine for the tests: answers every request with the status and body set
// last, and keeps each request it was sent as "METHOD path-and-query Authorization" and its body.
public final class Server implements AutoCloseable {

    public volatile int status = 200;
    public volatile String body = "{}";
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public Server() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] answer = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // Stores the server and session where the web app does after sign-in.
    public static void signIn(Context context, String server, String session) {
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("session", session).commit();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
