// Stand-in for the "F3 monitoring platform" (a small replacement for an outside
// system that cannot be had here). It accepts any HTTP POST on any path, takes the
// form field "msg" (URL-encoded JSON text) from the x-www-form-urlencoded body,
// prints the decoded JSON on one line as "F3 <- {json}" and answers 200 "success".
// Run: java stubs/F3Platform.java [port]      (default port 8090, listens on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class F3Platform {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String msg = null;
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals("msg")) msg = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                System.out.println("F3 (" + ex.getRequestMethod() + " " + ex.getRequestURI() + ", ignored)");
            } else {
                System.out.println("F3 <- " + (msg == null ? "(no msg field) " + body : msg.replace("\r", "").replace("\n", " ")));
            }
            System.out.flush();
            byte[] answer = "success".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(answer); }
        });
        server.start();
        System.out.println("F3Platform stand-in listening on http://127.0.0.1:" + port + "/ (any path, POST form field msg)");
        System.out.flush();
    }
}
