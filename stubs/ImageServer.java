// Stand-in for the two outside hosts that the app calls: the list service (list.php) and the image
// host. Run as `java stubs/ImageServer.java PORT FOLDER`; the app reaches it through the proxy
// setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImageServer {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.endsWith("/list.php")) {
                // {"url": "http://HOST/PATH"} for each image file under FOLDER
                String host = exchange.getRequestHeaders().getFirst("Host");
                try (Stream<Path> files = Files.walk(folder)) {
                    body = files.filter(Files::isRegularFile).sorted()
                            .map(f -> "{\"url\": \"http://" + host + "/" + folder.relativize(f) + "\"}")
                            .collect(Collectors.joining(", ", "[", "]")).getBytes("UTF-8");
                }
            } else if (Files.isRegularFile(folder.resolve(path.substring(1)))) {
                body = Files.readAllBytes(folder.resolve(path.substring(1)));
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }
}
