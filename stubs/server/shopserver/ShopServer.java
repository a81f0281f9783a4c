/*
 * Stand-in for the shop server: starts the shop ("middleware", REST/JSON over HTTPS) on this
 * machine and the shipment-tracking service on 127.0.0.1:443, both answering from Shop, worked
 * out from shop-data.json. Also makes the placeholder images (PNG) and documents (PDF) it serves.
 *
 * System properties: shopserver.keystore (default target/certs/server.p12), shopserver.keystore.password
 * (default changeit), shopserver.data (default stubs/server/shop-data.json), shopserver.verbose (log
 * each call). start() sets shopserver.host to "localhost:PORT" (the app's service_host).
 */
package shopserver;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ShopServer {

    /**
     * How reset() and setSetting() reach the running shop: Robolectric may load this class in more
     * than one class loader, so the calls go through the JVM's MBean server, not a static field.
     */
    public interface ControlMBean {
        void reset();

        void setSetting(String key, String value);
    }

    private static final String CONTROL = "shopserver:type=ShopServer";

    private ShopServer() {
    }

    /** Starts the shop (once per JVM) on an ephemeral port; returns "localhost:PORT". */
    public static synchronized String start() {
        return start(0);
    }

    /** Drops carts, orders, bookings and settings changed at run time: back to the data file. */
    public static void reset() {
        control("reset", new Object[0], new String[0]);
    }

    /** Changes a settings property until the next reset(), e.g. ("mandatoryAppUpdate", "https://…"); ("newCarts", "off") makes POST carts answer 503. */
    public static void setSetting(String key, String value) {
        control("setSetting", new Object[] {key, value}, new String[] {String.class.getName(), String.class.getName()});
    }

    /** Manual use: the shop on port 8443, logging each call. */
    public static void main(String[] args) throws InterruptedException {
        System.setProperty("shopserver.verbose", "true");
        System.out.println("shop server stand-in on https://" + start(8443) + "/v1/");
        Thread.currentThread().join();
    }

    private static synchronized String start(int port) {
        String running = System.getProperty("shopserver.host");
        if (running != null) return running;
        try {
            SSLContext ssl = sslContext();
            Path data = Path.of(System.getProperty("shopserver.data", "stubs/server/shop-data.json"));
            Shop shop = new Shop(JsonParser.parseString(Files.readString(data)).getAsJsonObject());
            HttpsServer server = serve(port, ssl, shop::handle);
            try {
                serve(443, ssl, shop::tracking);
            } catch (IOException e) {
                System.out.println("shopserver: shipment tracking not started on 127.0.0.1:443: " + e.getMessage());
            }
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new ControlMBean() {
                public void reset() {
                    shop.reset();
                }

                public void setSetting(String key, String value) {
                    shop.setSetting(key, value);
                }
            }, ControlMBean.class), new ObjectName(CONTROL));
            String host = "localhost:" + server.getAddress().getPort();
            System.setProperty("shopserver.host", host);
            return host;
        } catch (Exception e) {
            throw new IllegalStateException("shop server stand-in did not start", e);
        }
    }

    private static void control(String operation, Object[] args, String[] signature) {
        try {
            ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(CONTROL), operation, args, signature);
        } catch (InstanceNotFoundException e) {
            // not started: nothing to change
        } catch (Exception e) {
            throw new IllegalStateException("shop server stand-in: " + operation + " failed", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("shopserver.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("shopserver.keystore", "target/certs/server.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static HttpsServer serve(int port, SSLContext ssl, Function<Shop.Req, Shop.Reply> router) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> answer(exchange, router));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "shopserver-" + port);
            t.setDaemon(true);
            return t;
        }));
        // started from a daemon thread: the dispatcher thread inherits that, so the JVM can still exit
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    private static void answer(HttpExchange exchange, Function<Shop.Req, Shop.Reply> router) throws IOException {
        try {
            Shop.Req r = new Shop.Req();
            r.method = exchange.getRequestMethod();
            for (String segment : exchange.getRequestURI().getRawPath().split("/"))
                if (!segment.isEmpty()) r.path.add(decode(segment.replace("+", "%2B")));   // empty segments (the app's "//") dropped
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null)
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) r.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host");
            r.host = host != null ? host : "localhost:" + exchange.getLocalAddress().getPort();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    r.user = pair.substring(0, Math.max(0, pair.indexOf(':')));
                    r.password = pair.substring(pair.indexOf(':') + 1);
                } catch (IllegalArgumentException e) {
                    r.user = null;   // not Base64: treated as no credentials
                }
            }
            Shop.Reply reply;
            try {
                reply = router.apply(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Shop.Reply.text(500, "shop server stand-in: " + e);
            }
            if (Boolean.getBoolean("shopserver.verbose"))
                System.out.println("shopserver: " + r.method + " " + exchange.getRequestURI() + (r.user != null ? " [" + r.user + "]" : "")
                        + (r.body.isEmpty() ? "" : " " + r.body.replaceAll("\\s+", " ")) + " -> " + reply.status + " " + reply.body.length + " bytes");
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------------------------------
    // placeholder files

    /** A solid-colour PNG (colour from the name), w×h pixels (64 when 0, at most 1024). */
    static byte[] png(String name, int w, int h) {
        w = w <= 0 ? 64 : Math.min(w, 1024);
        h = h <= 0 ? 64 : Math.min(h, 1024);
        int hash = name.hashCode();
        byte[] rgb = {(byte) (96 + (hash & 0x7f)), (byte) (96 + (hash >> 8 & 0x7f)), (byte) (96 + (hash >> 16 & 0x7f))};
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;   // filter: none
            for (int x = 0; x < w; x++, i += 3) System.arraycopy(rgb, 0, raw, i, 3);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A one-page PDF with a title and a line of text. */
    static byte[] pdf(String title, String line) {
        String text = "BT /F1 18 Tf 72 760 Td (" + pdfText(title) + ") Tj 0 -30 Td /F1 11 Tf (" + pdfText(line) + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + text.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray())
            out.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 256 ? String.valueOf(c) : "?");
        return out.toString();
    }
}
