/*
 * Stand-in for the announcement server (announcements.example, read by ServerAnnouncementManager):
 * a loopback HTTP server on 127.0.0.3 port 80, where stubs/hosts maps announcements.example, that
 * answers every GET with the announcement JSON the run gave it.
 */
package com.daltetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

public class AnnouncementServer {
    private final HttpServer server;

    private AnnouncementServer(final byte[] json) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.3", 80), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, json.length);
                OutputStream body = exchange.getResponseBody();
                body.write(json);
                body.close();
            }
        });
        server.start();
    }

    public static AnnouncementServer start(String json) throws IOException {
        return new AnnouncementServer(json.getBytes(Charset.forName("UTF-8")));
    }

    public void stop() {
        server.stop(0);
    }
}
