// Stand-in for the servers the download jobs fetch files from: a small HTTP server on 127.0.0.1 that
// serves the files of one folder. The console and the tests start it and pass its URL as the page would.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class DownloadServer {
    public final HttpServer server;
    public final File folder;
    public volatile String lastUserAgent;

    private DownloadServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            File file = new File(this.folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(this.folder.getPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    public static DownloadServer start(File folder) throws IOException {
        return new DownloadServer(folder);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
