/*
 * A stand-in for the app's own servers (203.0.113.20, server-eu.example, server-com.example and the
 * promo host 203.0.113.10), which can't be reached from here. It answers the endpoints the app
 * calls, over HTTPS on 127.0.0.1, in the formats the app parses. Users, reported cameras and their
 * votes, corrections, invites, push and purchase tokens and uploaded photos are kept in memory;
 * camera databases (cameras.txt) and the per-country configuration (countries.txt) are read from
 * this folder. promocode.php stands for a licence check and refuses every code. The navigation's
 * Directions requests (/directions/v5/<user>/<profile>/<lng,lat;lng,lat>, as Mapbox's Directions
 * API) get routes computed on a plain road model (see directions).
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

/**
 * Serves the app's HTTPS endpoints on the loopback address from in-memory stores that start()
 * empties and refills, reading the camera databases and the per-country settings from files. Each
 * request goes through handle, which is synchronized so only one runs at a time. handle merges the
 * query and form-body parameters, asks for a client certificate except on the open paths, and
 * dispatches by path: place search, raw database text, or answer(). A null reply becomes 404, and
 * a RuntimeException becomes 400. stop() must not hold the class lock, because stopping waits for
 * a request that may still hold it.
 */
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

    // Not holding the lock while stopping: stop waits for the request being handled, which takes it
    public static void stop() {
        HttpsServer running;
        synchronized (AppServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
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
            boolean open = places || path.startsWith("/db78913492/") || path.equals("/infodbad7675382.php") || path.equals("/promocode.php")
                    || path.startsWith("/directions/");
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
                // the user's code, which invites name as their ref
                users.computeIfAbsent(p.getOrDefault("id", ""), id -> new HashMap<>()).putAll(p);
                return p.getOrDefault("id", "");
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
                return path.startsWith("/directions/v5/") ? directions(path, p) : null;
        }
    }

    private static final double EARTH_RADIUS = 6373000;
    private static final String[] HEADINGS = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
    private static final double ANNOUNCE = 150;

    /**
     * Routes from the first to the last coordinate on a plain road model: ordinary roads run
     * north-south and east-west, so a route turns once, at either corner of the box between the
     * two points (the second is the detour offered as an alternative); for the driving profiles a
     * tolled motorway also runs straight between them. Speeds by profile: walking 1.4 m/s, cycling
     * 4.2, driving 13.9 (motorway 30.6), driving-traffic 11.1 (motorway 25). "exclude" drops the
     * routes using such a road (motorway, toll); the fastest route comes first, then the others
     * when alternatives are asked.
     */
    private static String directions(String path, Map<String, String> p) {
        String[] parts = path.split("/");
        String profile = parts[4];
        String[] coordinates = parts[5].split(";");
        // Only the first and the last coordinate are read, so any coordinates between them are
        // ignored. The Mapbox Directions API instead routes through every given coordinate in
        // order.
        double[] from = lngLat(coordinates[0]), to = lngLat(coordinates[coordinates.length - 1]);
        boolean driving = profile.startsWith("driving"), traffic = profile.equals("driving-traffic");
        double speed = profile.equals("walking") ? 1.4 : profile.equals("cycling") ? 4.2 : traffic ? 11.1 : 13.9;
        List<String> excluded = List.of(p.getOrDefault("exclude", "").split(","));
        List<double[][]> paths = new ArrayList<>();
        List<String> routes = new ArrayList<>();
        List<Double> durations = new ArrayList<>();
        // The Mapbox Directions API routes over its road network. Here at most three candidate
        // paths are built: the direct motorway line, offered only for driving profiles, and one
        // path through each of the two corners of the box between the endpoints. For example, from
        // (10, 50) to (11, 51) the corners are (10, 51) and (11, 50).
        if (driving && !excluded.contains("motorway") && !excluded.contains("toll")) {
            paths.add(new double[][] {from, to});
        }
        paths.add(new double[][] {from, {from[0], to[1]}, to});
        paths.add(new double[][] {from, {to[0], from[1]}, to});
        List<String> geometries = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            double[][] points = distinct(paths.get(i));
            boolean motorway = driving && paths.get(i).length == 2;
            String geometry = polyline(points);
            // If the two endpoints share a latitude or a longitude, both corner paths collapse to
            // the same straight line, and the duplicate geometry is dropped. This is why fewer
            // than three routes can come back.
            if (!geometries.contains(geometry)) {
                geometries.add(geometry);
                double routeSpeed = motorway ? (traffic ? 25 : 30.6) : speed;
                routes.add(route(points, profile, routeSpeed, motorway ? "[\"motorway\",\"toll\"]" : null));
                durations.add(length(points) / routeSpeed);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < routes.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> Double.compare(durations.get(a), durations.get(b)));
        List<String> answer = new ArrayList<>();
        for (int i : order.subList(0, "true".equals(p.get("alternatives")) ? order.size() : 1)) {
            answer.add(routes.get(i));
        }
        // The waypoints echo the requested coordinates, rounded to six decimals, with empty names,
        // and the uuid is always "local". The Mapbox Directions API snaps each waypoint to the
        // road network and names it after the road it lands on.
        return String.format(Locale.US, "{\"code\":\"Ok\",\"routes\":[%s],\"waypoints\":[{\"name\":\"\",\"location\":[%.6f,%.6f]},"
                + "{\"name\":\"\",\"location\":[%.6f,%.6f]}],\"uuid\":\"local\"}", String.join(",", answer), from[0], from[1], to[0], to[1]);
    }

    private static double[] lngLat(String coordinate) {
        String[] lngLat = coordinate.split(",");
        return new double[] {Math.round(Double.parseDouble(lngLat[0]) * 1e6) / 1e6, Math.round(Double.parseDouble(lngLat[1]) * 1e6) / 1e6};
    }

    /** The points without repeats; a route between one point and itself keeps it twice. */
    private static double[][] distinct(double[][] points) {
        List<double[]> kept = new ArrayList<>();
        for (double[] point : points) {
            if (kept.isEmpty() || !java.util.Arrays.equals(kept.get(kept.size() - 1), point)) {
                kept.add(point);
            }
        }
        if (kept.size() == 1) {
            kept.add(kept.get(0));
        }
        return kept.toArray(new double[0][]);
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.pow(Math.sin(dLng / 2), 2) * Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1]));
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static double length(double[][] points) {
        double length = 0;
        for (int i = 1; i < points.length; i++) {
            length += distance(points[i - 1], points[i]);
        }
        return length;
    }

    /** Initial bearing from a to b, degrees clockwise from north. */
    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]), dLng = Math.toRadians(b[0] - a[0]);
        double y = Math.sin(dLng) * Math.cos(lat2), x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Encoded polyline with six decimals (latitude first, as the format has it). */
    private static String polyline(double[][] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[1] * 1e6), lng = Math.round(point[0] * 1e6);
            for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString().replace("\\", "\\\\");
    }

    /** One route through the points: a step per stretch, each with the instructions for its end. */
    private static String route(double[][] points, String profile, double speed, String classes) {
        String mode = profile.startsWith("driving") ? "driving" : profile;
        List<String> steps = new ArrayList<>();
        double total = 0;
        for (int k = 0; k < points.length; k++) {
            boolean arrive = k == points.length - 1;
            double[] at = points[k], next = points[Math.min(k + 1, points.length - 1)];
            double before = k > 0 ? bearing(points[k - 1], at) : 0, after = arrive ? 0 : bearing(at, next);
            double length = arrive ? 0 : distance(at, next);
            total += length;
            String[] maneuver = maneuver(k, before, after, arrive);
            List<String> voice = new ArrayList<>(), banner = new ArrayList<>();
            if (!arrive) {
                String[] upcoming = maneuver(k + 1, after, k + 2 < points.length ? bearing(next, points[k + 2]) : 0, k + 1 == points.length - 1);
                String then = k + 1 == points.length - 1 ? "you will arrive at your destination" : upcoming[2].toLowerCase(Locale.US);
                if (k == 0) {
                    voice.add(voice(length, maneuver[2] + (length <= ANNOUNCE ? ", then " + then : "")));
                }
                if (k > 0 || length > ANNOUNCE) {
                    voice.add(voice(Math.min(length, ANNOUNCE), length > ANNOUNCE ? "In " + (int) ANNOUNCE + " meters, " + then
                            : Character.toUpperCase(then.charAt(0)) + then.substring(1)));
                }
                String text = k + 1 == points.length - 1 ? "Your destination" : upcoming[2];
                banner.add(String.format(Locale.US, "{\"distanceAlongGeometry\":%.1f,\"primary\":{\"text\":\"%s\",\"type\":\"%s\",%s"
                        + "\"components\":[{\"text\":\"%s\",\"type\":\"text\"}]}}", length, text, upcoming[0],
                        upcoming[1] != null ? "\"modifier\":\"" + upcoming[1] + "\"," : "", text));
            }
            steps.add(String.format(Locale.US, "{\"distance\":%.1f,\"duration\":%.1f,\"weight\":%.1f,\"geometry\":\"%s\",\"name\":\"\","
                    + "\"mode\":\"%s\",\"driving_side\":\"right\",\"maneuver\":{\"location\":[%.6f,%.6f],\"bearing_before\":%.0f,"
                    + "\"bearing_after\":%.0f,\"type\":\"%s\",%s\"instruction\":\"%s\"},\"intersections\":[{\"location\":[%.6f,%.6f],"
                    + "\"bearings\":[%.0f],\"entry\":[true],\"out\":0%s}],\"voiceInstructions\":[%s],\"bannerInstructions\":[%s]}",
                    length, length / speed, length / speed, polyline(new double[][] {at, next}), mode, at[0], at[1], before, after,
                    maneuver[0], maneuver[1] != null ? "\"modifier\":\"" + maneuver[1] + "\"," : "", maneuver[2], at[0], at[1],
                    after, classes != null && !arrive ? ",\"classes\":" + classes : "", String.join(",", voice), String.join(",", banner)));
        }
        return String.format(Locale.US, "{\"geometry\":\"%s\",\"distance\":%.1f,\"duration\":%.1f,\"weight\":%.1f,\"weight_name\":\"routability\","
                + "\"voiceLocale\":\"en-US\",\"legs\":[{\"distance\":%.1f,\"duration\":%.1f,\"summary\":\"\",\"steps\":[%s]}]}",
                polyline(points), total, total / speed, total / speed, total, total / speed, String.join(",", steps));
    }

    /** Type, modifier (or null) and instruction of the maneuver at point k. */
    private static String[] maneuver(int k, double before, double after, boolean arrive) {
        if (arrive) {
            return new String[] {"arrive", null, "You have arrived at your destination"};
        }
        if (k == 0) {
            return new String[] {"depart", null, "Head " + HEADINGS[(int) Math.round(after / 45) % 8]};
        }
        double turn = (after - before + 540) % 360 - 180;
        String side = turn > 0 ? "right" : "left";
        String modifier = Math.abs(turn) < 15 ? "straight" : Math.abs(turn) < 45 ? "slight " + side
                : Math.abs(turn) < 135 ? side : "sharp " + side;
        return modifier.equals("straight") ? new String[] {"continue", modifier, "Continue straight"}
                : new String[] {"turn", modifier, "Turn " + modifier};
    }

    private static String voice(double distance, String announcement) {
        return String.format(Locale.US, "{\"distanceAlongGeometry\":%.1f,\"announcement\":\"%s\",\"ssmlAnnouncement\":"
                + "\"<speak>%s</speak>\"}", distance, announcement, announcement);
    }
}
