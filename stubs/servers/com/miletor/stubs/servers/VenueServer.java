// Stand-in for the Foursquare Places API (GET .../v3/places/search, GET .../v3/places/{fsq_id}) that FoursquareVenueFetcher calls: searches the places it holds.
package com.miletor.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * search?ll=lat,lon&radius=&categories=&limit= answers {"results":[place]} with the held places within
 * radius metres that have one of the categories, nearest first; /{fsq_id} answers the place, whose
 * related_places names its parent, if any, e.g. the sports centre that holds a court.
 */
public class VenueServer extends HttpHost {
    private static final class Place {
        String id, name, address, parentId;
        double latitude, longitude;
        List<String> categories;
    }

    private final Map<String, Place> places = new LinkedHashMap<>();

    /** parentId may be null for a top-level place. */
    public synchronized void addPlace(String id, String name, double latitude, double longitude, String address,
                                      String parentId, String... categoryIds) {
        Place p = new Place();
        p.id = id;
        p.name = name;
        p.latitude = latitude;
        p.longitude = longitude;
        p.address = address;
        p.parentId = parentId;
        p.categories = Arrays.asList(categoryIds);
        places.put(id, p);
    }

    public synchronized void clear() {
        places.clear();
    }

    @Override
    String path() {
        return "/v3/places";
    }

    @Override
    synchronized void serve(HttpExchange exchange) throws IOException {
        // The Authorization header is never read here, so requests without an API key still get
        // answers, whereas the Foursquare Places API refuses them with a 401.
        String rest = exchange.getRequestURI().getPath().substring(path().length());
        Map<String, List<String>> q = query(exchange);
        if (rest.equals("/search")) {
            if (first(q, "ll") == null) {
                sendJson(exchange, 400, Collections.singletonMap("message", "ll is required"));
                return;
            }
            String[] ll = first(q, "ll").split(",");
            double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
            double radius = first(q, "radius") != null ? Double.parseDouble(first(q, "radius")) : 22000;
            List<String> categories = first(q, "categories") != null ? Arrays.asList(first(q, "categories").split(",")) : null;
            int limit = first(q, "limit") != null ? Integer.parseInt(first(q, "limit")) : 10;
            List<Place> found = new ArrayList<>();
            for (Place p : places.values()) {
                if (LeaderboardServer.distance(lat, lon, p.latitude, p.longitude) <= radius
                        && (categories == null || !Collections.disjoint(categories, p.categories))) {
                    found.add(p);
                }
            }
            // Results are always ordered nearest first, and parameters such as sort, query or
            // fields are ignored, while the real search ranks by relevance unless sort asks for
            // another order.
            found.sort(Comparator.comparingDouble(p -> LeaderboardServer.distance(lat, lon, p.latitude, p.longitude)));
            List<Map<String, Object>> results = new ArrayList<>();
            for (Place p : found.subList(0, Math.min(limit, found.size()))) {
                Map<String, Object> json = json(p);
                json.put("distance", Math.round(LeaderboardServer.distance(lat, lon, p.latitude, p.longitude)));
                results.add(json);
            }
            sendJson(exchange, 200, Collections.singletonMap("results", results));
        } else if (rest.startsWith("/") && places.containsKey(rest.substring(1))) {
            sendJson(exchange, 200, json(places.get(rest.substring(1))));
        } else {
            sendJson(exchange, 404, Collections.singletonMap("message", "Place not found"));
        }
    }

    private Map<String, Object> json(Place p) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("fsq_id", p.id);
        json.put("name", p.name);
        List<Map<String, Object>> categories = new ArrayList<>();
        for (String c : p.categories) {
            categories.add(Collections.singletonMap("id", c));
        }
        json.put("categories", categories);
        Map<String, Object> main = new LinkedHashMap<>();
        main.put("latitude", p.latitude);
        main.put("longitude", p.longitude);
        json.put("geocodes", Collections.singletonMap("main", main));
        json.put("location", Collections.singletonMap("formatted_address", p.address));
        Map<String, Object> related = new LinkedHashMap<>();
        Place parent = p.parentId != null ? places.get(p.parentId) : null;
        if (parent != null) {
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("fsq_id", parent.id);
            ref.put("name", parent.name);
            related.put("parent", ref);
        }
        json.put("related_places", related);
        return json;
    }
}
