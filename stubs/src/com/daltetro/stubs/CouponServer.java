// Stand-in for the coupon server behind http://coupons.example/ (coupon_validation.php), which
// can't be had. It checks the posted "code" against the data file it is started with
// and answers as the app expects: {"status":"0","features":[...]} for a known code, else a status
// other than "0" and a "msg". stubs/hosts maps coupons.example to 127.0.0.2, where it listens.
package com.daltetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class CouponServer {
    public static final String HOST = "127.0.0.2";
    public static final int PORT = 80;
    public static final String PATH = "/projects/chattoolkit/coupons/coupon_validation.php";

    /** Starts the server; stop it with {@code server.stop(0)}. */
    public static HttpServer start(final File dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = param(readAll(exchange.getRequestBody()), "code");
                String features = code.isEmpty() ? null : lookUp(dataFile, code);
                String json = features != null
                        ? "{\"status\":\"0\",\"features\":[" + features + "]}"
                        : "{\"status\":\"1\",\"msg\":\"The coupon code is not valid\"}";
                byte[] body = json.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /** @return the JSON strings of the features the code unlocks, or null for an unknown code */
    private static String lookUp(File dataFile, String code) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].startsWith("#") || !words[0].equalsIgnoreCase(code)) {
                    continue;
                }
                StringBuilder features = new StringBuilder();
                for (int i = 1; i < words.length; i++) {
                    features.append(i > 1 ? "," : "").append('"').append(words[i]).append('"');
                }
                return features.toString();
            }
            return null;
        } finally {
            reader.close();
        }
    }

    private static String param(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
            }
        }
        return "";
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
