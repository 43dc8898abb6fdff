package jp.obnotia.vamp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on 127.0.0.1 (port 0) for the tests: each path answers with a fixed status, body
 * and headers, and every request URI is recorded.
 */
public final class TestServer {

    private final HttpServer server;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, int status, byte[] body, String... headers) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Set before the caller's headers so that a "Content-Type" pair replaces it.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // Headers come as name/value pairs; a trailing name without a value is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
            }
            // HttpServer takes -1 as "no body"; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** A file of examples/, with the example server's address replaced by this one's. */
    public byte[] example(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get("examples", name));
        if (name.endsWith(".xml") == false) {
            return bytes;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Only XML is rewritten, so links in the examples point at this server; media bytes are
        // returned unchanged.
        return text.replace("http://127.0.0.1:8000/", url("/")).getBytes(StandardCharsets.UTF_8);
    }

    /** Serves the example's media files and end card image. */
    public void serveExampleMedia() throws IOException {
        for (String name : new String[]{"video-640x360.mp4", "video-1920x1080.mp4"}) {
            serve("/" + name, 200, example(name), "Content-Type", "video/mp4");
        }
        serve("/endcard.png", 200, example("endcard.png"), "Content-Type", "image/png");
    }

    public void stop() {
        server.stop(0);
    }

    /** Idles the main looper until the condition holds, for at most about ten seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s; it returns without failing on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 400 && done.getAsBoolean() == false; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs tasks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
