/*
 * A stand-in for the app's own servers (203.0.113.20, server-eu.example, server-com.example and the
 * promo host 203.0.113.10), which can't be reached from here. It answers the endpoints the app
 * calls, over HTTPS on 127.0.0.1, in the formats the app parses. Users, reported cameras and their
 * votes, corrections, invites, push and purchase tokens and uploaded photos are kept in memory;
 * camera databases (cameras.txt) and the per-country configuration (countries.txt) are read from
 * this folder. promocode.php stands for a licence check and refuses every code.
 * Run from the project folder: java -cp target/classes server.AppServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public final class AppServer {
    private static final String DIR = "stubs/server/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;
    private static final Map<String, String> databases = new HashMap<>(), configs = new HashMap<>();
    private static final Map<String, Map<String, String>> users = new HashMap<>();
    private static final List<Camera> cameras = new ArrayList<>();
    private static final List<Map<String, String>> corrections = new ArrayList<>(), invites = new ArrayList<>(),
            buyTokens = new ArrayList<>(), photos = new ArrayList<>();

    /** A camera reported by a user (uploadSpeed.php) */
    private static final class Camera {
        final double lat, lng, heading;
        final int tipo, speed;
        final String country, id, email, time;
        int up, down;

        Camera(Map<String, String> p) {
            lat = Double.parseDouble(p.get("latitude"));
            lng = Double.parseDouble(p.get("longitude"));
            heading = Double.parseDouble(p.getOrDefault("heading", "0"));
            tipo = Integer.parseInt(p.get("tipo"));
            speed = Integer.parseInt(p.getOrDefault("speed", "0"));
            country = p.getOrDefault("country", "0");
            id = p.getOrDefault("id", "");
            email = p.getOrDefault("email", "");
            time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }

        boolean at(Map<String, String> p) {
            return Math.abs(lat - Double.parseDouble(p.get("latitude"))) < 1e-6
                    && Math.abs(lng - Double.parseDouble(p.get("longitude"))) < 1e-6;
        }

        boolean reportedBy(Map<String, String> p) {
            return id.equals(p.getOrDefault("id", "")) && !id.isEmpty()
                    || email.equals(p.getOrDefault("email", "")) && !email.isEmpty();
        }

        String json() {
            return String.format(Locale.US, "{\"latitude\":\"%s\",\"longitude\":\"%s\",\"tipo\":%d,\"vu\":%d,\"vd\":%d,"
                    + "\"speed\":%d,\"time\":\"%s\",\"heading\":%s}", lat, lng, tipo, up, down, speed, time, heading);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("app server on https://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8443));
    }

    /** Starts the server on 127.0.0.1 with empty stores; port 0 picks a free port. Returns the port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        users.clear();
        cameras.clear();
        corrections.clear();
        invites.clear();
        buyTokens.clear();
        photos.clear();
        databases.clear();
        configs.clear();
        String name = null;
        for (String line : Files.readAllLines(Paths.get(DIR + "cameras.txt"))) {
            if (line.startsWith("[")) {
                name = line.substring(1, line.indexOf(']'));
            } else if (name != null) {
                databases.merge(name, line, (a, b) -> a + "\n" + b);
            }
        }
        for (String line : Files.readAllLines(Paths.get(DIR + "countries.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                configs.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore("server.p12"), PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore("truststore.p12"));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                // asks for the app's client certificate; the endpoints that need one check it
                SSLParameters sslParams = ssl.getDefaultSSLParameters();
                sslParams.setWantClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext("/", AppServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static KeyStore keyStore(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String reply;
        try {
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/");
            // the place search services (Places): Mapbox Geocoding and Algolia Places, with the platform's TLS
            boolean places = path.startsWith("/geocoding/v5/") || path.equals("/1/places/query");
            if (!multipart && !places) {
                p.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
            // server-com and the promo host are reached with the platform's TLS, the others with the client certificate
            boolean open = places || path.startsWith("/db78913492/") || path.equals("/infodbad7675382.php") || path.equals("/promocode.php");
            if (!open && !hasClientCertificate(exchange)) {
                code = 403;
                reply = "client certificate required";
            } else if (places) {
                reply = path.startsWith("/1/") ? Places.algolia(new String(body, StandardCharsets.UTF_8)) : Places.geocoding(path, p);
            } else if (path.startsWith("/db/") || path.startsWith("/db78913492/")) {
                reply = databases.get(path.substring(path.lastIndexOf('/') + 1));
            } else {
                reply = answer(path, p, exchange, multipart ? body : null);
            }
            if (reply == null) {
                code = 404;
                reply = "not found";
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = "bad request: " + e;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static boolean hasClientCertificate(HttpExchange exchange) {
        try {
            return ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    /** The reply to one endpoint; null when the path or the country is unknown */
    private static String answer(String path, Map<String, String> p, HttpExchange exchange, byte[] multipart) {
        String country = p.getOrDefault("country", "");
        switch (path) {
            case "/getjsonheading.php":
            case "/getjsonincludedheading.php":
            case "/getjsonexceptheading.php":
                List<String> radars = new ArrayList<>();
                for (Camera camera : cameras) {
                    if (camera.country.equals(country) && (path.equals("/getjsonheading.php")
                            || camera.reportedBy(p) == path.equals("/getjsonincludedheading.php"))) {
                        radars.add(camera.json());
                    }
                }
                return "{\"radars\":[" + String.join(",", radars) + "]}";
            case "/uploadSpeed.php":
                cameras.add(new Camera(p));
                return "success";
            case "/delete.php":
                int before = cameras.size();
                cameras.removeIf(camera -> camera.at(p) && camera.reportedBy(p));
                return Integer.toString(before - cameras.size());
            case "/increase.php":
            case "/decrease.php":
                for (Camera camera : cameras) {
                    if (camera.at(p)) {
                        if (path.equals("/increase.php")) {
                            camera.up++;
                        } else {
                            camera.down++;
                        }
                        return "1";
                    }
                }
                return "0";
            case "/getcountradars.php":
                return Long.toString(cameras.stream().filter(c -> c.country.equals(country) && c.reportedBy(p)).count());
            case "/createusertoken.php":
            case "/savePush.php":
            case "/updateuser.php":
            case "/update_notif.php":
                users.computeIfAbsent(p.getOrDefault("id", ""), id -> new HashMap<>()).putAll(p);
                return "success";
            case "/correct.php":
                corrections.add(p);
                return "success";
            case "/savebuytoken.php":
                buyTokens.add(p);
                return "success";
            case "/invites.php":
                invites.add(p);
                return "success";
            case "/getinvites.php":
                String ref = p.getOrDefault("ref", "");
                return Long.toString(ref.isEmpty() ? 0 : invites.stream().filter(i -> ref.equals(i.get("ref"))).count());
            case "/uploadImageR.php":
                // the photo is the one part of the multipart body; its details come as request headers
                Map<String, String> photo = new HashMap<>();
                for (String field : new String[]{"uploaded_file", "lat", "lng", "speed", "bearing", "type", "comments", "id"}) {
                    photo.put(field, exchange.getRequestHeaders().getFirst(field));
                }
                String part = new String(multipart, StandardCharsets.ISO_8859_1);
                int start = part.indexOf("\r\n\r\n") + 4, end = part.lastIndexOf("\r\n--");
                if (photo.get("id") == null || start < 4 || end < start) {
                    throw new IllegalArgumentException("photo or id missing");
                }
                photo.put("file", part.substring(start, end));
                photos.add(photo);
                return "success";
            case "/infodbad.php":
            case "/infodbad7675382.php":
                return configs.get(country);
            case "/promocode.php":
                return "notfound";
            default:
                return null;
        }
    }
}
