// Stand-in for two outside servers that can't be reached here: Vimeo's player-config server
// (player.vimeo.com) and the tweet video resolver (cdn.video4est.com). Serves answers built from
// the video files under a root folder, over HTTPS on 127.0.0.1:443.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers GET and HEAD requests from one handler, which sends each path to one of three routes.
 * /files/... streams a file under root, with single byte ranges and an optional speed limit.
 * /video/<id>/config lists the .mp4 files in root/vimeo/<id> as JSON. /video?url=... maps a
 * tweet's status id to root/twitter/<id>.mp4. Both JSON answers hold URLs that lead back to
 * /files. Call start before getPort; stop sets server to null, so start can run again afterwards.
 */
public class StandInServer {
    /**
     * Matched with matches() on the whole path, so the id is exactly one segment with no slash;
     * "." and ".." still pass and are rejected later.
     */
    private static final Pattern CONFIG_PATH = Pattern.compile("/video/([^/]+)/config");
    private static final Pattern STATUS_ID = Pattern.compile("/status/(\\d+)");
    /**
     * Only "bytes=start-end" and "bytes=start-" match. Suffix ranges such as "bytes=-500" and
     * multi-range headers fall through, and the whole file is sent with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final int port;
    /**
     * Volatile because setBytesPerSecond may run on another thread while handler threads read this
     * field once per chunk.
     */
    private volatile long bytesPerSecond;
    /**
     * Null before start and after stop.
     */
    private HttpsServer server;
    private ExecutorService executor;

    public StandInServer(File root) {
        this(root, 443);
    }

    /** Port 0 takes a free port (see getPort); the host names stay those of the hosts file. */
    public StandInServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    /**
     * Valid only between start and stop, because server is null at other times.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Starts HTTPS on 127.0.0.1 (port 443 unless given) with the PKCS12 key store named by the standin.keyStore property. */
    public void start() throws Exception {
        char[] password = System.getProperty("standin.keyStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // If standin.keyStore is unset, the path is null and start fails here.
        InputStream in = new FileInputStream(System.getProperty("standin.keyStore"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens the store and its private key.
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With null trust managers no client certificate is asked for, and default randomness is
        // used.
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only IOException is swallowed; any other exception goes to HttpServer. The
                // finally block still closes the exchange.
                try {
                    route(exchange);
                } catch (IOException e) {
                    // client went away (e.g. a paused download): nothing to do
                } finally {
                    exchange.close();
                }
            }
        });
        // A cached pool gives every request its own thread, so a slow, throttled download does not
        // hold up the others.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            // stop(0) does not wait for open exchanges. shutdownNow interrupts the handler
            // threads, and a throttled serveFile turns that into an IOException.
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Limits file bodies to this many bytes per second; 0 means unlimited. */
    public void setBytesPerSecond(long limit) {
        // The new limit applies from the next chunk, including downloads already running.
        this.bytesPerSecond = limit;
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        Matcher config = CONFIG_PATH.matcher(path);
        // getPath is already percent-decoded, so an encoded ".." reaches serveFile as a literal
        // ".." and is caught there.
        if (path.startsWith("/files/")) {
            serveFile(exchange, path.substring("/files/".length()), head);
        } else if (config.matches()) {
            vimeoConfig(exchange, config.group(1));
        } else if (path.equals("/video")) {
            resolveTweet(exchange);
        } else {
            sendJson(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void vimeoConfig(HttpExchange exchange, String id) throws IOException {
        File dir = new File(root, "vimeo/" + id);
        // "vimeo/.." would otherwise name root itself as the video folder.
        if (id.equals(".") || id.equals("..") || !dir.isDirectory()) {
            sendJson(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String title = id;
        File titleFile = new File(dir, "title.txt");
        if (titleFile.isFile()) {
            // Trimmed so a trailing newline in title.txt does not end up in the title.
            title = new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim();
        }
        List<String> names = new ArrayList<String>();
        String[] list = dir.list();
        // dir.list returns null on an I/O error, which yields an empty list.
        for (String name : list != null ? list : new String[0]) {
            if (name.endsWith(".mp4") && new File(dir, name).isFile()) {
                names.add(name);
            }
        }
        // String order keeps the output stable, e.g. "1080p.mp4" comes before "360p.mp4".
        Collections.sort(names);
        StringBuilder json = new StringBuilder("{\"video\":{\"title\":").append(quote(title))
                .append("},\"request\":{\"files\":{\"progressive\":[");
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String url = fileUrl("player.vimeo.com", "/files/vimeo/" + id + "/" + name);
            json.append(i > 0 ? "," : "").append("{\"url\":").append(quote(url))
                    .append(",\"quality\":").append(quote(name.substring(0, name.length() - 4))).append('}');
        }
        json.append("]}}}");
        sendJson(exchange, 200, json.toString());
    }

    private void resolveTweet(HttpExchange exchange) throws IOException {
        String tweetUrl = null;
        String query = exchange.getRequestURI().getRawQuery();
        // The raw query is split before decoding, so an encoded & inside the value stays in the
        // URL; if url= appears more than once, the last one wins.
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("url=")) {
                tweetUrl = URLDecoder.decode(pair.substring(4), "UTF-8");
            }
        }
        Matcher status = STATUS_ID.matcher(tweetUrl != null ? tweetUrl : "");
        // A valid status id without a matching file still gets 404.
        if (status.find() && new File(root, "twitter/" + status.group(1) + ".mp4").isFile()) {
            String url = fileUrl("cdn.video4est.com", "/files/twitter/" + status.group(1) + ".mp4");
            sendJson(exchange, 200, "{\"All_Video_Data\":{\"url\":" + quote(url) + ",\"ext\":\"mp4\"}}");
        } else {
            sendJson(exchange, 404, "{\"error\":\"no video\"}");
        }
    }

    private void serveFile(HttpExchange exchange, String relativePath, boolean head) throws IOException {
        File file = new File(root, relativePath);
        // Backslashes become slashes and the path is wrapped in slashes, so a ".." segment is
        // found anywhere, e.g. "../x" becomes "/../x/".
        if (("/" + relativePath.replace('\\', '/') + "/").contains("/../") || !file.isFile()) {
            sendJson(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        long length = file.length();
        long start = 0;
        // For an empty file end is -1, so count is 0, and any Range header gets 416.
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range != null ? range.trim() : "");
        if (m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                // The end is clamped to the last byte, e.g. length 1000 with "bytes=900-2000"
                // gives 900-999, which is 100 bytes.
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Content-Length is set by hand and -1 is passed, so headers report the size but no body
        // is sent.
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        // Passing 0 would switch HttpServer to chunked encoding, so an empty body is sent as -1,
        // which means no body.
        exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = exchange.getResponseBody();
        try {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                // Read again for each chunk, so a changed limit takes effect mid-stream.
                long limit = bytesPerSecond;
                // throttled: about 20 chunks a second
                long size = limit > 0 ? Math.max(1, Math.min(buffer.length, limit / 20)) : buffer.length;
                int chunk = (int) Math.min(count, size);
                int n = in.read(buffer, 0, chunk);
                // If the file shrank after length was read, the loop ends early and the client
                // gets a short body.
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                // Flushing every chunk makes the sleeps pace what the client actually receives.
                out.flush();
                count -= n;
                if (limit > 0) {
                    try {
                        // Time spent reading and writing is not subtracted, so the real rate stays
                        // at or below the limit.
                        Thread.sleep(n * 1000L / limit);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // Ends the stream; the handler's catch swallows this exception.
                        throw new IOException("interrupted");
                    }
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String fileUrl(String host, String path) {
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a path, and
            // toASCIIString encodes non-ASCII, e.g. "a b.mp4" becomes "a%20b.mp4".
            return new URI("https", host, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // JSON answers to HEAD report their length but send no body, the same way serveFile does.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A JSON string literal for s. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        // Without a root folder it prints usage and exits with code 2.
        if (args.length < 1) {
            System.err.println("usage: java -Dstandin.keyStore=<file.p12> standin.StandInServer <root folder>");
            System.exit(2);
        }
        new StandInServer(new File(args[0])).start();
        System.out.println("Stand-in server on https://127.0.0.1:443/ serving " + args[0]);
    }
}
