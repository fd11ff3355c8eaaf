/*
 * StandInServer: a stand-in for the car company's REST API (under /api) and the Google Maps web
 * endpoints the app calls (directions, place autocomplete, place details; under /google).
 * It keeps everything in memory, seeded from stubs/server/data.json, and exists for the tests and
 * for starting the app locally. It is NOT the real services and only follows the contract the app
 * was written against.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final Path DATA = Path.of("stubs", "server", "data.json");
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final double EARTH_RADIUS_MILES = 3958.8, METERS_PER_MILE = 1609.344;
    private static final Set<String> IN_PROGRESS = Set.of("en_route", "on_location", "passenger_on_board");
    private static final Set<String> ADDRESS_TYPES = Set.of("home", "work", "other", "address", "poi", "airport");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    /** The seed file as read: company, customers and the catalogs (vehicles, payments, airports, flights, places). */
    private static JSONObject data;
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static final Map<Integer, JSONObject> customers = new LinkedHashMap<>();
    private static final Map<Integer, JSONObject> addresses = new LinkedHashMap<>();
    private static final Map<Integer, Integer> addressOwners = new HashMap<>();
    private static final Map<Integer, JSONObject> reservations = new LinkedHashMap<>();
    private static int nextAddressId, nextReservationId;

    // ---- lifecycle ----

    /** Starts the server once per class loader; returns quietly if the port is already bound by another instance. */
    public static synchronized void start() {
        if (server != null) return;
        if (data == null) reset(); // the seed data, once per class loader
        int port = Integer.getInteger("standin.port", 8086);
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", StandInServer::handle);
            s.start();
            server = s;
        } catch (BindException e) {
            return; // another instance already serves this port
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server on port " + port, e);
        }
    }

    /** Reloads the seed data, dropping every change and every token. */
    public static synchronized void reset() {
        try {
            load(new JSONObject(Files.readString(DATA)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the stand-in data " + DATA.toAbsolutePath(), e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) {
            System.err.println("Port " + Integer.getInteger("standin.port", 8086) + " is already in use.");
            System.exit(1);
        }
        InetSocketAddress a = server.getAddress();
        System.out.println("Stand-in server on http://" + a.getHostString() + ":" + a.getPort()
                + " (company API under /api, Google under /google)");
        Thread.currentThread().join();
    }

    private static void load(JSONObject seed) throws JSONException {
        data = seed;
        for (Map<?, ?> m : List.of(tokens, customers, addresses, addressOwners, reservations)) m.clear();
        for (JSONObject c : items(seed.getJSONArray("customers"))) customers.put(c.getInt("id"), c);
        nextAddressId = 1;
        for (JSONObject a : items(seed.getJSONArray("addresses"))) {
            int id = a.getInt("id");
            addressOwners.put(id, (Integer) a.remove("customer_id"));
            addresses.put(id, a);
            nextAddressId = Math.max(nextAddressId, id + 1);
        }
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        nextReservationId = 1;
        for (JSONObject s : items(seed.getJSONArray("reservations"))) {
            JSONObject body = copy(s);
            body.put("scheduled_pickup_at", FORMAT.format(now.plusSeconds(Math.round(s.getDouble("pickup_in_hours") * 3600))));
            body.put("pickup", seedEnd(s.getString("pickup")));
            body.put("dropoff", seedEnd(s.getString("dropoff")));
            JSONArray stops = s.optJSONArray("stops"), ends = new JSONArray();
            for (int i = 0; stops != null && i < stops.length(); i++) ends.put(seedEnd(stops.getString(i)));
            body.put("stops", ends);
            int id = s.getInt("id");
            reservations.put(id, reservation(id, s.getInt("passenger_id"), s.getString("status"), body));
            nextReservationId = Math.max(nextReservationId, id + 1);
        }
    }

    /** A ride end for the seed rides: an airport code or a place id. */
    private static JSONObject seedEnd(String ref) throws JSONException {
        JSONObject airport = find(data.getJSONArray("airports"), "iata", ref);
        if (airport != null) {
            return obj("type", "airport", "address", address(airport.getString("name"), "", airport.getString("city"), "", "",
                    airport.getString("country_code"), airport.getDouble("latitude"), airport.getDouble("longitude")));
        }
        JSONObject p = find(data.getJSONArray("places"), "id", ref);
        if (p == null) throw new IllegalStateException("Unknown place in the seed data: " + ref);
        return obj("type", p.getString("name").isEmpty() ? "address" : "poi", "address", address(p.getString("name"), street(p),
                field(p, "city"), field(p, "postal_code"), field(p, "state_code"), field(p, "country_code"), p.getDouble("lat"), p.getDouble("lng")));
    }

    private static JSONObject address(String name, String line1, String city, String postal, String state, String country,
                                      double lat, double lng) throws JSONException {
        return obj("name", name, "address_line1", line1, "address_line2", "", "city", city, "postal_code", postal,
                "state_code", state, "country_code", country, "county", "", "latitude", lat, "longitude", lng);
    }

    // ---- HTTP plumbing ----

    /** An error answer: its status and the message the app shows. */
    private static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path segments after the /api or /google prefix, query, body and the signed-in customer. */
    private static final class Request {
        final String method;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final JSONObject body;
        final String authorization;
        final URI uri;
        int customer;

        Request(HttpExchange ex, String[] path) throws IOException {
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = path;
            this.authorization = ex.getRequestHeaders().getFirst("Authorization");
            this.uri = ex.getRequestURI();
            String raw = uri.getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Failure(400, "The request body is not valid JSON.");
            }
        }

        /** True when the method matches and the path matches the pattern, '*' matching any one segment. */
        boolean is(String method, String pattern) {
            String[] p = pattern.split("/");
            if (!this.method.equals(method) || p.length != path.length) return false;
            for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(path[i])) return false;
            return true;
        }

        String param(String name, String fallback) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name, String.valueOf(fallback)).trim());
            } catch (NumberFormatException e) {
                throw new Failure(400, "Invalid " + name + ".");
            }
        }

        LocalDateTime time(String name) {
            String v = param(name, null);
            return v == null ? null : parseTime(v, name);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String[] segments = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            String[] rest = segments.length > 0 ? Arrays.copyOfRange(segments, 1, segments.length) : segments;
            Request r = new Request(ex, rest);
            synchronized (StandInServer.class) {
                if (segments[0].equals("api")) out = api(r);
                else if (segments[0].equals("google")) out = google(r);
                else throw notFound(r);
            }
        } catch (Failure f) {
            status = f.status;
            out = new JSONObject(Map.of("message", f.getMessage()));
        } catch (JSONException | RuntimeException e) {
            status = e instanceof JSONException ? 400 : 500;
            out = new JSONObject(Map.of("message", "Invalid request or stand-in server error: " + e.getMessage()));
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    private static Failure notFound(Request r) {
        return new Failure(404, "Not found: " + r.method + " " + r.uri.getPath());
    }

    // ---- company API ----

    private static JSONObject api(Request r) throws JSONException {
        if (r.is("POST", "customers/sign_in")) return signIn(r.body);
        String auth = r.authorization == null ? "" : r.authorization.trim();
        Integer customer = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(auth.substring(7).trim()) : null;
        if (customer == null) throw new Failure(401, "Not signed in");
        r.customer = customer;

        if (r.is("GET", "customers/self")) return profile(customers.get(customer));
        if (r.is("PUT", "customers/self")) return updateProfile(customers.get(customer), r.body);
        if (r.is("PUT", "customers/self/password")) return changePassword(customers.get(customer), r.body);
        if (r.is("POST", "customers/self/reservations")) return createReservation(r);
        if (r.is("GET", "customers/self/reservations/upcoming")) return rides(r, Set.of("scheduled"), "asc");
        if (r.is("GET", "customers/self/reservations/in_progress")) return rides(r, IN_PROGRESS, "asc");
        if (r.is("GET", "customers/self/reservations/completed")) return rides(r, Set.of("completed"), "desc");
        if (r.is("GET", "customers/self/reservations/*")) return ownReservation(r, r.path[3]);
        if (r.is("PUT", "customers/self/reservations/*/cancel")) return cancel(ownReservation(r, r.path[3]));
        if (r.is("GET", "customers/self/addresses")) return listAddresses(r);
        if (r.is("POST", "customers/self/addresses")) return saveAddress(r, nextAddressId++);
        if (r.is("PUT", "customers/self/addresses/*")) return saveAddress(r, ownAddress(r, r.path[3]));
        if (r.is("DELETE", "customers/self/addresses/*")) {
            int id = ownAddress(r, r.path[3]);
            addresses.remove(id);
            addressOwners.remove(id);
            return new JSONObject();
        }
        if (r.path.length >= 2 && r.path[0].equals("companies")) return company(r);
        if (r.is("GET", "resources/airports")) return search(data.getJSONArray("airports"), r.param("search", ""), "name", "city");
        if (r.is("GET", "resources/airlines")) return search(data.getJSONArray("airlines"), r.param("search", ""), "name", "name");
        if (r.is("GET", "resources/flights/arrival_to/*/*/*/arrival_at/*")) return flight(r, true);
        if (r.is("GET", "resources/flights/departure_from/*/*/*/departure_at/*")) return flight(r, false);
        throw notFound(r);
    }

    private static JSONObject signIn(JSONObject body) throws JSONException {
        for (JSONObject c : customers.values()) {
            if (c.getString("username").equals(body.optString("username")) && c.getString("password").equals(body.optString("password"))) {
                byte[] bytes = new byte[24];
                RANDOM.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.put(token, c.getInt("id"));
                return obj("access_token", token, "token_type", "bearer");
            }
        }
        throw new Failure(401, "The user name or password is incorrect.");
    }

    private static JSONObject profile(JSONObject c) throws JSONException {
        return obj("id", c.getInt("id"), "username", c.getString("username")).put("first_name", c.getString("first_name"))
                .put("last_name", c.getString("last_name")).put("email", c.getString("email")).put("cellular_phone1", c.getString("cellular_phone1"));
    }

    private static JSONObject updateProfile(JSONObject c, JSONObject body) throws JSONException {
        for (String key : List.of("first_name", "last_name", "email", "cellular_phone1")) if (body.has(key)) c.put(key, body.optString(key));
        return profile(c);
    }

    private static JSONObject changePassword(JSONObject c, JSONObject body) throws JSONException {
        if (!c.getString("password").equals(body.optString("current_password"))) {
            throw new Failure(400, "The current password is incorrect.");
        }
        if (body.optString("new_password").length() < 4) throw new Failure(400, "The new password must be at least 4 characters long.");
        c.put("password", body.optString("new_password"));
        return new JSONObject();
    }

    private static JSONObject company(Request r) throws JSONException {
        JSONObject company = data.getJSONObject("company");
        if (!company.getString("alias").equals(r.path[1])) throw new Failure(404, "Company not found: " + r.path[1]);
        if (r.is("GET", "companies/*")) return obj("name", company.getString("name"), "phone1", company.getString("phone1"));
        if (r.is("GET", "companies/*/currency")) return obj("currency_code", company.getString("currency_code"));
        if (r.is("GET", "companies/*/system_preferences")) {
            return obj("service_type_mapping", obj("default_point_to_point_service_type_id", 1, "default_hourly_service_type_id", 2),
                    "ores", obj("cancel_and_modify_reservation_allowed", company.getBoolean("cancel_and_modify_reservation_allowed"),
                            "cancel_and_modify_reservation_allowed_up_to", company.getInt("cancel_and_modify_reservation_allowed_up_to")));
        }
        if (r.is("GET", "companies/*/vehicle_types/*")) {
            JSONObject v = find(data.getJSONArray("vehicle_types"), "id", number(r.path[3]));
            if (v == null) throw new Failure(404, "Vehicle type not found.");
            return vehicleType(v);
        }
        if (r.is("GET", "companies/*/payment_types")) return obj("items", data.getJSONArray("payment_types"));
        if (r.is("POST", "companies/*/rate_lookup")) {
            double miles = miles(r.body);
            JSONArray rated = new JSONArray();
            for (JSONObject v : items(data.getJSONArray("vehicle_types"))) {
                JSONObject price = price(v, miles, r.body.optInt("duration"));
                rated.put(vehicleType(v).put("total_amount", price.get("total_amount")).put("charges", price.get("charges")));
            }
            return obj("vehicle_types", rated);
        }
        throw notFound(r);
    }

    private static JSONObject vehicleType(JSONObject v) throws JSONException {
        return obj("id", v.getInt("id"), "name", v.getString("name"), "capacity", v.getInt("capacity"));
    }

    // ---- pricing ----

    /** The latitude/longitude of a ride end (numbers or strings), or null when it has none or (0,0). */
    private static double[] location(JSONObject end) {
        JSONObject a = end == null ? null : end.optJSONObject("address");
        if (a == null) return null;
        double lat = a.optDouble("latitude", 0), lng = a.optDouble("longitude", 0);
        if (Double.isNaN(lat) || Double.isNaN(lng) || (lat == 0 && lng == 0)) return null;
        return new double[] {lat, lng};
    }

    /** Checks the ride's ends and returns the great-circle miles along pickup -> stops -> dropoff. */
    private static double miles(JSONObject body) {
        List<double[]> points = new ArrayList<>();
        double[] pickup = location(body.optJSONObject("pickup"));
        if (pickup == null) throw new Failure(400, "Please choose a pickup address with a location.");
        points.add(pickup);
        JSONArray stops = body.optJSONArray("stops");
        for (int i = 0; stops != null && i < stops.length(); i++) {
            double[] stop = location(stops.optJSONObject(i));
            if (stop == null) throw new Failure(400, "A stop has no location.");
            points.add(stop);
        }
        double[] dropoff = location(body.optJSONObject("dropoff"));
        if (dropoff != null) points.add(dropoff);
        else if (body.optInt("duration") <= 0) throw new Failure(400, "Please choose a drop-off address or a duration.");
        double miles = 0;
        for (int i = 1; i < points.size(); i++) miles += distanceMiles(points.get(i - 1), points.get(i));
        return miles;
    }

    private static double distanceMiles(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(h));
    }

    /** Base fare plus distance, or base fare plus hours (at least min_hours) when a duration in seconds is given. */
    private static JSONObject price(JSONObject v, double miles, int duration) throws JSONException {
        double base = cents(v.getDouble("base"));
        double second = duration > 0
                ? cents(v.getDouble("per_hour") * Math.max(v.getDouble("min_hours"), duration / 3600.0))
                : cents(v.getDouble("per_mile") * miles);
        JSONArray charges = new JSONArray()
                .put(obj("name", "Base fare", "value", base))
                .put(obj("name", duration > 0 ? "Hourly" : "Distance", "value", second));
        return obj("total_amount", cents(base + second), "charges", charges);
    }

    private static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ---- reservations ----

    /** Builds a priced reservation from a rate-lookup-like body with vehicle_type_id, payment_type_id and note. */
    private static JSONObject reservation(int id, int customer, String status, JSONObject body) throws JSONException {
        String at = body.optString("scheduled_pickup_at");
        if (at.isEmpty()) throw new Failure(400, "Please choose a pickup time.");
        JSONObject vehicle = find(data.getJSONArray("vehicle_types"), "id", body.optInt("vehicle_type_id"));
        if (vehicle == null) throw new Failure(400, "Unknown vehicle type.");
        if (find(data.getJSONArray("payment_types"), "id", body.optInt("payment_type_id")) == null) {
            throw new Failure(400, "Unknown payment type.");
        }
        int duration = Math.max(0, body.optInt("duration"));
        JSONObject price = price(vehicle, miles(body), duration);
        JSONObject res = obj("id", id, "confirmation_number", String.valueOf(10000 + id), "status", status,
                "scheduled_pickup_at", FORMAT.format(parseTime(at, "scheduled_pickup_at")), "pickup", end(body.getJSONObject("pickup")));
        if (body.optJSONObject("dropoff") != null) res.put("dropoff", end(body.getJSONObject("dropoff")));
        JSONArray stops = new JSONArray();
        for (JSONObject s : items(body.optJSONArray("stops"))) stops.put(end(s));
        return res.put("stops", stops).put("vehicle_type_id", vehicle.getInt("id")).put("payment_type_id", body.optInt("payment_type_id"))
                .put("service_type_id", duration > 0 ? 2 : 1).put("duration", duration).put("note", body.optString("note"))
                .put("passenger_id", customer).put("total_amount", price.get("total_amount")).put("charges", price.get("charges"));
    }

    /** A posted ride end as stored: a copy with its coordinates turned into numbers. */
    private static JSONObject end(JSONObject posted) throws JSONException {
        JSONObject e = copy(posted);
        JSONObject a = e.optJSONObject("address");
        if (a != null) {
            double[] at = location(e);
            a.put("latitude", at == null ? 0 : at[0]).put("longitude", at == null ? 0 : at[1]);
        }
        return e;
    }

    private static JSONObject createReservation(Request r) throws JSONException {
        JSONObject res = reservation(nextReservationId, r.customer, "scheduled", r.body);
        reservations.put(nextReservationId++, res);
        return res;
    }

    private static LocalDateTime pickupAt(JSONObject res) {
        return LocalDateTime.parse(res.optString("scheduled_pickup_at"), FORMAT);
    }

    /** The customer's rides with one of the statuses, pickup within [from, to], sorted by pickup and paged. */
    private static JSONObject rides(Request r, Set<String> statuses, String defaultOrder) throws JSONException {
        LocalDateTime from = r.time("from"), to = r.time("to");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject res : reservations.values()) {
            LocalDateTime at = pickupAt(res);
            if (res.getInt("passenger_id") == r.customer && statuses.contains(res.getString("status"))
                    && (from == null || !at.isBefore(from)) && (to == null || !at.isAfter(to))) found.add(res);
        }
        found.sort(Comparator.comparing(StandInServer::pickupAt));
        if (r.param("sort_order", defaultOrder).equalsIgnoreCase("desc")) Collections.reverse(found);
        return page(r, found);
    }

    private static JSONObject ownReservation(Request r, String id) {
        JSONObject res = reservations.get(number(id));
        if (res == null || res.optInt("passenger_id") != r.customer) throw new Failure(404, "Reservation not found.");
        return res;
    }

    private static JSONObject cancel(JSONObject res) throws JSONException {
        JSONObject company = data.getJSONObject("company");
        if (!res.getString("status").equals("scheduled")) throw new Failure(400, "Only a scheduled ride can be cancelled.");
        int limit = company.getInt("cancel_and_modify_reservation_allowed_up_to");
        if (!company.getBoolean("cancel_and_modify_reservation_allowed")
                || LocalDateTime.now().plusSeconds(limit).isAfter(pickupAt(res))) {
            throw new Failure(400, "This ride can no longer be cancelled: rides can be cancelled up to "
                    + (limit % 3600 == 0 ? limit / 3600 + " hours" : limit / 60 + " minutes") + " before pickup.");
        }
        return res.put("status", "cancelled");
    }

    // ---- stored addresses ----

    private static JSONObject listAddresses(Request r) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (Map.Entry<Integer, JSONObject> e : addresses.entrySet()) {
            if (addressOwners.get(e.getKey()) == r.customer) own.add(e.getValue());
        }
        return page(r, own);
    }

    private static int ownAddress(Request r, String id) {
        Integer owner = addressOwners.get(number(id));
        if (owner == null || owner != r.customer) throw new Failure(404, "Address not found.");
        return number(id);
    }

    private static JSONObject saveAddress(Request r, int id) throws JSONException {
        String type = r.body.optString("type");
        if (!ADDRESS_TYPES.contains(type)) throw new Failure(400, "Unknown address type: " + type);
        if (r.body.optJSONObject("address") == null) throw new Failure(400, "The address is missing.");
        JSONObject stored = end(obj("id", id, "type", type, "address", r.body.getJSONObject("address")));
        addresses.put(id, stored);
        addressOwners.put(id, r.customer);
        return stored;
    }

    // ---- resources ----

    /** Items whose iata equals the text or whose given fields contain it, ignoring case. */
    private static JSONObject search(JSONArray all, String text, String field1, String field2) throws JSONException {
        String t = text.trim().toLowerCase();
        JSONArray found = new JSONArray();
        for (JSONObject o : items(all)) {
            if (o.getString("iata").equalsIgnoreCase(t) || o.getString(field1).toLowerCase().contains(t)
                    || o.getString(field2).toLowerCase().contains(t)) found.put(o);
        }
        return obj("items", found);
    }

    /** One flight of the daily schedule, with its times on the requested day (arrival day or departure day). */
    private static JSONObject flight(Request r, boolean arrival) throws JSONException {
        String airport = r.path[3], airline = r.path[4], number = r.path[5].replaceAll("\\s", "");
        if (number.regionMatches(true, 0, airline, 0, airline.length())) number = number.substring(airline.length());
        number = number.replaceFirst("^0+(?=.)", "");
        LocalDate day = parseTime(r.path[7], "date").toLocalDate();
        for (JSONObject f : items(data.getJSONArray("flights"))) {
            if (!f.getString("airline").equalsIgnoreCase(airline) || !f.getString("number").equals(number)
                    || !f.getString(arrival ? "to" : "from").equalsIgnoreCase(airport)) continue;
            LocalDateTime departs = day.atTime(LocalTime.parse(f.getString("departs")));
            LocalDateTime arrives = day.atTime(LocalTime.parse(f.getString("arrives")));
            if (arrival && departs.isAfter(arrives)) departs = departs.minusDays(1);
            if (!arrival && arrives.isBefore(departs)) arrives = arrives.plusDays(1);
            JSONObject carrier = find(data.getJSONArray("airlines"), "iata", f.getString("airline"));
            return obj("airline_code", f.getString("airline"), "airline_name", carrier == null ? "" : carrier.getString("name"),
                    "flight_number", f.getString("number"), "departure_airport_code", f.getString("from"),
                    "arrival_airport_code", f.getString("to"), "departure_terminal", f.getString("from_terminal"),
                    "arrival_terminal", f.getString("to_terminal"), "scheduled_departure_at", FORMAT.format(departs),
                    "scheduled_arrival_at", FORMAT.format(arrives));
        }
        throw new Failure(404, "No flight found");
    }

    // ---- Google ----

    private static JSONObject google(Request r) throws JSONException {
        if (r.is("GET", "maps/api/directions/json")) return directions(r);
        if (r.is("GET", "maps/api/place/autocomplete/json")) {
            String input = r.param("input", "").trim().toLowerCase();
            JSONArray predictions = new JSONArray();
            for (JSONObject p : items(data.getJSONArray("places"))) {
                String name = p.getString("name"), street = street(p);
                if (!name.toLowerCase().contains(input) && !street.toLowerCase().contains(input)) continue;
                String city = field(p, "city"), state = field(p, "state_code"), country = field(p, "country_code");
                predictions.put(obj("place_id", p.getString("id"),
                        "description", (name.isEmpty() ? "" : name + ", ") + String.join(", ", street, city, state, country),
                        "terms", new JSONArray().put(obj("value", street)).put(obj("value", city)).put(obj("value", state))
                                .put(obj("value", country))));
            }
            // Answers OK even with an empty list of predictions, while Google's Place Autocomplete
            // answers ZERO_RESULTS when nothing matches; matching here is only a substring test on
            // name or street.
            return obj("status", "OK", "predictions", predictions);
        }
        if (r.is("GET", "maps/api/place/details/json")) {
            JSONObject p = find(data.getJSONArray("places"), "id", r.param("placeid", ""));
            // Google's Place Details answers an unknown place id with HTTP 200 and status
            // NOT_FOUND; this stub instead fails with HTTP 404 and a message body that has no
            // status field.
            if (p == null) throw new Failure(404, "Place not found.");
            JSONArray components = new JSONArray()
                    .put(component(p.getString("number"), p.getString("number"), "street_number"))
                    .put(component(p.getString("route"), p.getString("route"), "route"))
                    .put(component(field(p, "city"), field(p, "city"), "locality"))
                    .put(component(field(p, "state"), field(p, "state_code"), "administrative_area_level_1"))
                    .put(component(field(p, "country"), field(p, "country_code"), "country"))
                    .put(component(field(p, "postal_code"), field(p, "postal_code"), "postal_code"));
            String name = p.getString("name").isEmpty() ? street(p) : p.getString("name");
            return obj("status", "OK", "result", obj("place_id", p.getString("id"), "name", name,
                    "geometry", obj("location", obj("lat", p.getDouble("lat"), "lng", p.getDouble("lng"))),
                    "address_components", components));
        }
        throw notFound(r);
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return obj("long_name", longName, "short_name", shortName, "types", new JSONArray().put(type));
    }

    /** One route through origin, waypoints and destination: one leg per consecutive pair of points. */
    private static JSONObject directions(Request r) throws JSONException {
        // Unlike Google's Directions API, which also takes addresses or place ids, this stub
        // accepts only "lat,lng" text for origin, destination and waypoints, and answers anything
        // else with HTTP 400 instead of a status field.
        List<double[]> points = new ArrayList<>();
        points.add(latLng(r.param("origin", "")));
        // Google may reorder waypoints when optimize:true is given and does not split a leg at a
        // via: waypoint; this stub keeps the given order and gives every waypoint, via or not, its
        // own leg.
        for (String w : r.param("waypoints", "").split("\\|")) {
            if (!w.isEmpty() && !w.startsWith("optimize:")) points.add(latLng(w.replaceFirst("^via:", "")));
        }
        points.add(latLng(r.param("destination", "")));
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        JSONArray legs = new JSONArray();
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            // Google measures legs along roads and gives each leg a duration and several steps;
            // here a leg is the straight great-circle distance in meters, with no duration and one
            // step whose polyline is just the two end points.
            legs.put(obj("distance", obj("value", Math.round(distanceMiles(a, b) * METERS_PER_MILE)),
                    "steps", new JSONArray().put(obj("polyline", obj("points", polyline(a, b))))));
        }
        JSONObject bounds = obj("northeast", obj("lat", maxLat, "lng", maxLng), "southwest", obj("lat", minLat, "lng", minLng));
        return obj("status", "OK", "routes", new JSONArray().put(obj("bounds", bounds, "legs", legs)));
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            throw new Failure(400, "Expected a location as lat,lng but got: " + text);
        }
    }

    /** Google's encoded polyline of the points. */
    static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long delta, StringBuilder out) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- small helpers ----

    private static String street(JSONObject place) throws JSONException {
        return place.getString("number") + " " + place.getString("route");
    }

    /** A place's field, or the shared default from the seed's place_defaults. */
    private static String field(JSONObject place, String key) throws JSONException {
        return place.has(key) ? place.getString(key) : data.getJSONObject("place_defaults").getString(key);
    }

    private static JSONObject page(Request r, List<JSONObject> all) throws JSONException {
        int index = r.intParam("page_index", 1), size = r.intParam("page_size", Integer.MAX_VALUE);
        if (index < 1 || size < 1) throw new Failure(400, "page_index and page_size must be at least 1.");
        long first = (long) (index - 1) * size;
        JSONArray items = new JSONArray();
        for (long i = first; i < all.size() && i < first + size; i++) items.put(all.get((int) i));
        return obj("items", items);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** yyyy-MM-dd'T'HH:mm[:ss], also with an offset (turned into local time) or a bare date. */
    private static LocalDateTime parseTime(String text, String what) {
        String t = text.trim().replace(' ', 'T');
        try {
            if (t.length() <= 10) return LocalDate.parse(t).atStartOfDay();
            if (t.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")) {
                return OffsetDateTime.parse(t).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().withNano(0);
            }
            return LocalDateTime.parse(t).withNano(0);
        } catch (DateTimeParseException e) {
            throw new Failure(400, "Invalid " + what + ": " + text);
        }
    }

    private static JSONObject find(JSONArray array, String key, Object value) {
        for (JSONObject o : items(array)) if (String.valueOf(value).equals(String.valueOf(o.opt(key)))) return o;
        return null;
    }

    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        return list;
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }
}
