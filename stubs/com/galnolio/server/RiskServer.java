/*
 * Stand-in for the risk server, on loopback only. It takes client_upgrade and answers status 1 with
 * the relative url "engine", serves the engine's files from a folder under "/1/engine/", and takes
 * client_upgrade_report; messages travel in RemoteExtension's codec: Base64 of the Base64 of
 * zlib-deflated JSON. It keeps every message it decoded, in order.
 */
package com.galnolio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class RiskServer implements HttpHandler {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final HttpServer server;
    public final File engineDir;

    public RiskServer(int port, File engineDir) throws IOException {
        this.engineDir = engineDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply = null;
        try {
            if (path.startsWith("/1/engine/")) {
                File file = new File(engineDir, path.substring("/1/engine/".length()));
                reply = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            } else if (path.endsWith("/client_upgrade")) {
                messages.add(decode(body));
                reply = encode("{\"status\":1,\"url\":\"engine\"}");
            } else if (path.endsWith("/client_upgrade_report")) {
                messages.add(decode(body));
                reply = encode("{\"status\":1}");
            }
        } catch (IllegalArgumentException | DataFormatException e) {
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream os = exchange.getResponseBody();
            os.write(reply);
            os.close();
        }
        exchange.close();
    }

    public static String decode(byte[] body) throws DataFormatException {
        byte[] zipped = Base64.getDecoder().decode(Base64.getDecoder().decode(body));
        Inflater inflater = new Inflater();
        inflater.setInput(zipped);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            if (count == 0 && inflater.needsInput()) {
                throw new DataFormatException("truncated");
            }
            out.write(buffer, 0, count);
        }
        inflater.end();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static byte[] encode(String json) {
        Deflater deflater = new Deflater();
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return Base64.getEncoder().encode(Base64.getEncoder().encode(out.toByteArray()));
    }
}
