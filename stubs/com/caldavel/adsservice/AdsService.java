package com.caldavel.adsservice;

import com.caldavel.base.JsonFactory;
import com.caldavel.utils.MD5Util;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ads service, which can't be had here: an HTTPS server on 127.0.0.1:443
 * answering POST /iosFile/getInfo with the ads it is given. It checks each request's sign and
 * serves with the key store named by javax.net.ssl.trustStore, which the clients trust.
 */
public class AdsService {

    public record Ad(String key, String url, String verticalUrl, String downloadUrl, int time) {
    }

    private final Map<String, Ad> ads = new HashMap<>();
    private HttpsServer server;

    public void addAd(String gameId, Ad ad) {
        ads.put(gameId, ad);
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/iosFile/getInfo", this::getInfo);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void getInfo(HttpExchange exchange) throws IOException {
        Map<?, ?> params = new Gson().fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), TreeMap.class);
        Ad ad = ads.get(String.valueOf(params.get("gameId")));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                signed.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        Map<String, Object> reply = new HashMap<>();
        if (ad == null) {
            reply.put("code", 404);
            reply.put("msg", "no ad for this game");
        } else if (!MD5Util.MD5Encode(signed + ad.key()).equals(params.get("sign"))) {
            reply.put("code", 401);
            reply.put("msg", "sign error");
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("url", ad.url());
            data.put("verticalUrl", ad.verticalUrl());
            data.put("downloadUrl", ad.downloadUrl());
            data.put("time", String.valueOf(ad.time()));
            reply.put("code", 200);
            reply.put("data", data);
        }
        byte[] body = JsonFactory.getInstance().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
