// Stand-in for the app's user-data web service, for tests and local runs. It answers only the
// two GETs that UserDataSynchronizer makes, /payer and /holders, for the token sent as
// "Authorization: Bearer <token>", from user data given as properties <token>.payer and
// <token>.holders; a token with no such property gets 401.
// Alone: java stubs/server/userdata/UserDataServer.java FILE PORT
package userdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class UserDataServer {

    private final HttpServer server;
    private final Properties users;

    public UserDataServer(Properties users, int port) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/payer", exchange -> answer(exchange, "payer"));
        server.createContext("/holders", exchange -> answer(exchange, "holders"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String resource) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String body = users.getProperty(token + "." + resource);
        if (body == null) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Properties users = new Properties();
        try (FileReader in = new FileReader(args[0], StandardCharsets.UTF_8)) {
            users.load(in);
        }
        new UserDataServer(users, Integer.parseInt(args[1]));
        System.out.println("User-data stand-in on http://localhost:" + args[1]);
    }
}
