import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's repository server, which can't be had. It serves
 * the repositories DIR/NAME/repository.json over HTTP to the users of
 * DIR/users.properties (user=password, HTTP Basic):
 * GET /repositories/ lists the names as a JSON array, GET /repositories/NAME
 * gives one, PUT /repositories/NAME puts it back.
 *
 * Run: java stubs/RepositoryServer.java DIR PORT (port 0 takes a free one;
 * the port is printed).
 */
public class RepositoryServer {

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "users.properties"))) {
            users.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
        server.createContext("/repositories/", exchange -> {
            try (exchange) {
                serve(dir, exchange);
            }
        }).setAuthenticator(new BasicAuthenticator("repositories") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return password.equals(users.getProperty(user));
            }
        });
        server.start();
        System.out.println("Serving " + dir + " on port " + server.getAddress().getPort());
    }

    private static void serve(File dir, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/repositories/".length());
        File file = new File(new File(dir, name), "repository.json");
        String method = exchange.getRequestMethod();
        if (name.isEmpty() && method.equals("GET")) {
            List<String> names = new ArrayList<>();
            for (File folder : dir.listFiles()) {
                if (new File(folder, "repository.json").isFile()) {
                    names.add("\"" + folder.getName().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                }
            }
            send(exchange, 200, ("[" + String.join(",", names) + "]").getBytes(StandardCharsets.UTF_8));
        } else if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, ("No repository " + name).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET")) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (method.equals("PUT")) {
            File temp = new File(file.getPath() + ".tmp");
            Files.copy(exchange.getRequestBody(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            exchange.sendResponseHeaders(204, -1);
        } else {
            send(exchange, 405, method.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
