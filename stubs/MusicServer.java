/*
 * Stand-in for the app's music server, which can't be had here: serves the files of DIR on
 * 127.0.0.1:PORT for GET and HEAD with their Content-Length, 404 for a missing file and, given a
 * TOKEN, 401 for a file request without "Authorization: Bearer TOKEN". The root answers 200.
 * Run: java stubs/MusicServer.java DIR PORT [TOKEN]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class MusicServer {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        String token = args.length > 2 ? "Bearer " + args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = dir.resolve(name).normalize();
            int status = name.isEmpty() ? 200
                    : token != null && !token.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                    : file.startsWith(dir.normalize()) && Files.isRegularFile(file) ? 200 : 404;
            byte[] body = status == 200 && !name.isEmpty() ? Files.readAllBytes(file) : new byte[0];
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) out.write(body);
            }
        });
        server.start();
        System.out.println("MusicServer serving " + dir + " on http://127.0.0.1:" + args[1] + "/");
    }
}
