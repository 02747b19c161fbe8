/*
 * A stand-in for the place search services the search screen asks (the Mapbox Geocoding API and
 * Algolia Places), which can't be reached from here: AppServer routes their paths here. It
 * searches places.txt in this folder: a place matches when every word of the query is in its
 * street, city, region or country (case and accents ignored); matches come nearest first when the
 * request gives a point, and are answered in the formats the app parses.
 */
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Places {

    /** The reply to GET /geocoding/v5/mapbox.places/<query>.json (proximity=lng,lat, limit) */
    static String geocoding(String path, Map<String, String> p) {
        String query = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.json$", "");
        String[] near = p.containsKey("proximity") ? p.get("proximity").split(",") : null;
        List<String> features = new ArrayList<>();
        for (String[] place : search(query, near == null ? null : near[1], near == null ? null : near[0], Integer.parseInt(p.getOrDefault("limit", "5")))) {
            String center = place[5] + "," + place[4];
            features.add(String.format("{\"id\":\"address.%d\",\"type\":\"Feature\",\"place_type\":[\"address\"],\"relevance\":1,"
                    + "\"properties\":{},\"text\":\"%s\",\"place_name\":\"%s, %s, %s, %s\",\"center\":[%s],"
                    + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[%s]}}", features.size(), place[0], place[0], place[1], place[2], place[3], center, center));
        }
        return "{\"type\":\"FeatureCollection\",\"query\":[\"" + query.replace("\"", "") + "\"],\"features\":[" + String.join(",", features)
                + "],\"attribution\":\"places.txt\"}";
    }

    /** The reply to POST /1/places/query with {"query":..,"aroundLatLng":"lat,lng","hitsPerPage":n} */
    static String algolia(String body) {
        String[] near = field(body, "aroundLatLng").split(",");
        String hitsPerPage = body.replaceFirst("(?s).*\"hitsPerPage\"\\s*:\\s*(\\d+).*", "$1");
        List<String> hits = new ArrayList<>();
        for (String[] place : search(field(body, "query"), near[0], near.length > 1 ? near[1] : null, hitsPerPage.matches("\\d+") ? Integer.parseInt(hitsPerPage) : 20)) {
            hits.add(String.format("{\"locale_names\":[\"%s\"],\"city\":[\"%s\"],\"administrative\":[\"%s\"],\"country\":\"%s\","
                    + "\"_geoloc\":{\"lat\":%s,\"lng\":%s}}", place[0], place[1], place[2], place[3], place[4], place[5]));
        }
        return "{\"hits\":[" + String.join(",", hits) + "]}";
    }

    /** A string field of a JSON object, unescaped; "" when absent */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    /** Places matching every word of the query, nearest to lat/lng first when both are numbers */
    private static List<String[]> search(String query, String lat, String lng, int limit) {
        List<String[]> found = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("stubs/server/places.txt"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            String[] place = line.split(";");
            boolean match = !line.startsWith("#") && place.length == 6 && !plain(query).isBlank();
            for (String word : plain(query).split("[\\s,]+")) {
                match = match && plain(String.join(" ", place[0], place[1], place[2], place[3])).contains(word);
            }
            if (match) {
                found.add(place);
            }
        }
        try {
            double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
            found.sort(Comparator.comparingDouble(place -> Math.hypot(Double.parseDouble(place[4]) - la,
                    (Double.parseDouble(place[5]) - ln) * Math.cos(Math.toRadians(la)))));
        } catch (NumberFormatException | NullPointerException e) {
            // no point given: file order
        }
        return found.subList(0, Math.min(limit, found.size()));
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
