/*
 * Serves one folder's files over HTTP on loopback: start binds the port and sends every request to
 * serve, which answers 404 outside the folder or for non-files, else the whole file typed by
 * extension; start must precede stop.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the firmware update server: a static HTTP server on 127.0.0.1 serving the files
 * of one folder (device_updates/lsl.xml, the -beta and -debug-b0 feeds, the firmware zips).
 * Missing files give 404.
 *
 * Run: java -cp target/classes standin.UpdateServer FOLDER [PORT]
 */
public class UpdateServer {

    private final File mRoot;
    private final int mPort;
    private HttpServer mServer;

    public UpdateServer(File root) {
        this(root, 0);
    }

    /**
     * @param port the port to bind, 0 for any free one
     */
    public UpdateServer(File root, int port) {
        mRoot = root;
        mPort = port;
    }

    /**
     * Starts serving and returns the base URL, e.g. "http://127.0.0.1:PORT/".
     */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = URI.create(exchange.getRequestURI().getRawPath()).getPath();
        File file = new File(mRoot, path);
        // Only files inside the folder are served.
        boolean inRoot = file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator);
        if (!inRoot || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/xml"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + args[0] + " at " + server.start());
    }
}
