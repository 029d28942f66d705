/*
 * Stand-in for FCM's send server, started on loopback by the run or test that needs it: takes the
 * send request {"to": token, "data": {...}} and hands the data to the messaging service holding
 * that token, on the main thread.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushEndpoint {
    private static final String PATH = "/fcm/send";

    private HttpServer server;

    /**
     * Starts the endpoint and returns its address.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status;
                try {
                    // No Authorization header is checked and an unknown token gives 404 with no
                    // body, whereas FCM's legacy send API answers 401 without a valid server key
                    // and reports an unregistered token inside a 200 JSON reply.
                    status = send(new JSONObject(read(exchange.getRequestBody()))) ? 200 : 404;
                } catch (JSONException e) {
                    status = 400;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean send(JSONObject request) throws JSONException {
        final FirebaseMessagingService service = FirebaseMessagingService.forToken(request.getString("to"));
        if (service == null) {
            return false;
        }
        JSONObject json = request.getJSONObject("data");
        final Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.getString(key));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(new RemoteMessage(data));
            }
        });
        return true;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
