/*
 * Stand-in for the app maker's confirmation endpoint (the server that an Item's endpoint names),
 * which can't be had here. Start: java stubs/ConfirmationEndpoint.java PORT RECORD_FILE
 * It listens on 127.0.0.1:PORT. For each POST it reads the form that Payer and ConfirmationSender
 * send, appends one line with its fields to RECORD_FILE and answers 200; it answers 500 when it
 * can't write that line.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfirmationEndpoint {
    private static final String[] FIELDS = {"paypal_payment_confirmation", "app_id", "widget_id", "item_id"};

    public static void main(String[] args) throws IOException {
        final String recordFile = args[1];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (2 == nameValue.length) {
                    form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            List<String> line = new ArrayList<>();
            for (String field : FIELDS) {
                // The confirmation is indented JSON: its line breaks are dropped to keep one line a POST.
                line.add(field + "=" + form.getOrDefault(field, "").replaceAll("\\s*\\R\\s*", ""));
            }
            int statusCode = 200;
            try (Writer writer = new FileWriter(recordFile, StandardCharsets.UTF_8, true)) {
                writer.write(String.join("\t", line) + "\n");
            } catch (IOException e) {
                statusCode = 500;
            }
            exchange.sendResponseHeaders(statusCode, -1);
            exchange.close();
        });
        server.start();
    }
}
