// Stand-in for the registration server, which is outside this program. Run it with
// `java stubs/RegistrationServer.java [port]`: it listens on 127.0.0.1, port 8145 unless given,
// answers POST /registration with 200 and prints each field that it received as name=value,
// one a line.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RegistrationServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8145;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/registration", RegistrationServer::register);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/registration");
    }

    private static void register(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (!field.isEmpty()) {
                System.out.println(URLDecoder.decode(field, StandardCharsets.UTF_8));
            }
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
