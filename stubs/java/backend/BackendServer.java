// Stand-in for the app's backend server at http://api.sample.example: serves a data folder's files and stores uploaded pictures.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final String ADDRESS = "http://api.sample.example";
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]+)\"");

    /** Serves dataDir on a loopback port and sends this JVM's plain HTTP requests there as to a proxy. */
    public static HttpServer start(final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dataDir, path);
            byte[] body;
            if ("POST".equals(exchange.getRequestMethod()) && "/upImg".equals(path)) {
                body = upload(dataDir, exchange).getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                body = null;
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static synchronized String upload(File dataDir, HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream is = exchange.getRequestBody()) {
            body = is.readAllBytes();
        }
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("url", "error");
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundary = type.indexOf("boundary=");
        if (boundary < 0) {
            return new Gson().toJson(answer);
        }
        byte[] delimiter = ("\r\n--" + type.substring(boundary + 9)).getBytes(StandardCharsets.UTF_8);
        int part = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (part >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), part);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
            if (next < 0) {
                break;
            }
            Matcher name = FILENAME.matcher(new String(body, part, headEnd - part, StandardCharsets.UTF_8));
            if (name.find()) {
                File uploads = new File(dataDir, "uploads");
                uploads.mkdirs();
                String fid = String.valueOf(uploads.list().length + 1);
                String fileName = fid + "_" + new File(name.group(1)).getName();
                Files.write(new File(uploads, fileName).toPath(), Arrays.copyOfRange(body, headEnd + 4, next));
                answer.put("url", ADDRESS + "/uploads/" + fileName);
                answer.put("fid", fid);
                break;
            }
            part = next + 2;
        }
        return new Gson().toJson(answer);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
