/*
 * Stand-in for the Connect server and the container registry: serves the available projects, a
 * project's target platform and image tags from one JSON data file, on a loopback port.
 * Usage: ConnectServer <port> <data file>
 */
package org.renterio.connect;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConnectServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Connect stand-in on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        JSONObject data = new JSONObject(Files.readString(dataFile));
        JSONArray projects = data.getJSONArray("projects");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/connect/getAvailableProjectsForRegistration", exchange -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                list.put(new JSONObject().put("symbolicName", project.get("symbolicName")).putOpt("uuid", project.opt("uuid")));
            }
            reply(exchange, 200, list.toString());
        });
        server.createContext("/connect/target-platforms/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/connect/target-platforms/".length());
            for (int i = 0; i < projects.length(); i++) {
                if (projects.getJSONObject(i).getString("symbolicName").equals(name)) {
                    reply(exchange, 200, projects.getJSONObject(i).getJSONObject("targetPlatform").toString());
                    return;
                }
            }
            reply(exchange, 404, "");
        });
        // The repository part of the path is ignored, so any repository answers 200 when the tag
        // is listed in the data file, whereas a real registry also checks that the repository
        // exists.
        server.createContext("/v1/repositories/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String tag = path.substring(path.lastIndexOf("/tags/") + "/tags/".length());
            boolean found = path.contains("/tags/") && data.getJSONArray("tags").toList().contains(tag);
            reply(exchange, found ? 200 : 404, "");
        });
        server.start();
        return server;
    }

    protected static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
