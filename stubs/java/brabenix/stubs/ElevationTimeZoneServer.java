/*
 * Serves tile zips and time zone replies over one local HTTPS server, routing each request by its
 * Host header and path; the one-time codes and session ids it issues are kept in memory and shared
 * across requests, and start must run before stop.
 */
package brabenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A STAND-IN, not the real services: a small working replacement for two outside servers the app
 * calls and that cannot be reached here, NASA Earthdata's NASADEM_HGT download
 * (data.lpdaac.earthdatacloud.nasa.gov, with its login host urs.earthdata.nasa.gov) and the Bing
 * Maps time zone service (dev.virtualearth.net).
 *
 * One HTTPS server on 127.0.0.1:443 answers for the three names, told apart by the Host header.
 * Tests reach it without changing the app's URLs: -Djdk.net.hosts.file maps the names to
 * 127.0.0.1, the server's key is read from -Djavax.net.ssl.keyStore and clients trust it through
 * -Djavax.net.ssl.trustStore (all three made under target/stub-server at build time, see pom.xml).
 *
 * Elevations: a request for .../NASADEM_HGT_id.zip without a session is sent to the login host,
 * which asks for Basic credentials and sends the client back to /login with a code; /login sets
 * the session cookie and redirects to the zip, which is served from the folder given, or 404 when
 * the folder does not hold it.
 * Time zones: /REST/v1/timezone/lat,lon answers the IANA zone that timeshape finds for the point,
 * with its offsets (java.time) at the instant given as datetime (now when absent), in Bing's JSON
 * shape; a point in no zone gives no resources.
 */
public class ElevationTimeZoneServer {
    static final String DATA = "data.lpdaac.earthdatacloud.nasa.gov";
    static final String URS = "urs.earthdata.nasa.gov";
    static final String BING = "dev.virtualearth.net";

    private final File zipDir;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** How many tile zips were asked for after login, served or not. */
    public final AtomicInteger tileRequests = new AtomicInteger();
    private TimeZoneEngine engine;
    private HttpsServer server;

    /** zipDir holds the NASADEM_HGT_id.zip files to serve. */
    public ElevationTimeZoneServer(File zipDir) {
        this.zipDir = zipDir;
    }

    public void start() throws Exception {
        engine = TimeZoneEngine.initialize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's key from the standard javax.net.ssl.keyStore properties. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", "PKCS12"));
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // The key query parameter is never read here, so any request gets an answer, unlike Bing
        // Maps, which rejects a time zone request that lacks a valid key.
        if (host.equals(BING) && path.startsWith("/REST/v1/timezone/")) {
            timeZone(exchange, path.substring("/REST/v1/timezone/".length()), query.get("datetime"));
        } else if (host.equals(URS) && path.equals("/oauth/authorize")) {
            authorize(exchange, query);
        } else if (host.equals(DATA) && path.equals("/login")) {
            login(exchange, query);
        } else if (host.equals(DATA)) {
            zip(exchange, path);
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** The data host sends a client without a session to the login host first. */
    private void zip(HttpExchange exchange, String path) throws IOException {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        boolean loggedIn = false;
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith("session=") && sessions.contains(cookie.substring(8))) loggedIn = true;
        }
        if (!loggedIn) {
            redirect(exchange, "https://" + URS + "/oauth/authorize?response_type=code&redirect_uri="
                    + URLEncoder.encode("https://" + DATA + "/login", StandardCharsets.UTF_8)
                    + "&state=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
            return;
        }
        tileRequests.incrementAndGet();
        File file = new File(zipDir, path.substring(path.lastIndexOf('/') + 1));
        if (!path.endsWith(".zip") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** The login host wants Basic credentials, then returns the client with a one-time code. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Basic header is accepted and the user name and password are never checked, unlike
        // Earthdata Login, which answers 401 to wrong credentials.
        if (authorization == null || !authorization.startsWith("Basic ")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Earthdata Login\"");
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.add(code);
        // The redirect_uri is followed as given and no client_id is required, unlike Earthdata
        // Login, which only sends a client back to a URI registered for the application's
        // client_id.
        redirect(exchange, query.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
    }

    /** A valid code gives a session cookie and the way back to the file first asked for. */
    private void login(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.get("code") == null || !codes.remove(query.get("code"))) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().set("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
        redirect(exchange, "https://" + DATA + query.get("state"));
    }

    private void timeZone(HttpExchange exchange, String point, String dateTime) throws IOException {
        double lat, lon;
        Instant instant;
        try {
            String[] latLon = point.split(",");
            lat = Double.parseDouble(latLon[0]);
            lon = Double.parseDouble(latLon[1]);
            instant = dateTime == null ? Instant.now() : parseInstant(dateTime);
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", "{\"statusCode\":400,\"statusDescription\":\"Bad Request\",\"resourceSets\":[]}");
            return;
        }
        Optional<ZoneId> zone = engine.query(lat, lon);
        String resources = "";
        if (zone.isPresent()) {
            ZoneId id = zone.get();
            ZoneOffset standard = id.getRules().getStandardOffset(instant);
            ZoneOffset withDst = id.getRules().getOffset(instant);
            // The resource carries only the IANA id, the two offsets and the local time, while
            // Bing's reply also includes fields such as the Windows zone id and the zone
            // abbreviation.
            resources = "{\"__type\":\"RESTTimeZone:http://schemas.microsoft.com/search/local/ws/rest/v1\","
                    + "\"timeZone\":{\"ianaTimeZoneId\":\"" + id.getId() + "\",\"utcOffset\":\"" + offset(standard) + "\","
                    + "\"convertedTime\":{\"localTime\":\"" + LocalDateTime.ofInstant(instant, id).withNano(0)
                    + "\",\"utcOffsetWithDst\":\"" + offset(withDst) + "\"}}}";
        }
        // ValidCredentials is always reported, because no key is ever checked.
        send(exchange, 200, "application/json", "{\"authenticationResultCode\":\"ValidCredentials\","
                + "\"resourceSets\":[{\"estimatedTotal\":" + (zone.isPresent() ? 1 : 0) + ",\"resources\":[" + resources + "]}],"
                + "\"statusCode\":200,\"statusDescription\":\"OK\"}");
    }

    /** An ISO date-time with an offset, or without one taken as UTC. */
    private static Instant parseInstant(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        }
    }

    /** Bing's offset form: -5:00, 5:30, 0:00. */
    private static String offset(ZoneOffset offset) {
        int minutes = offset.getTotalSeconds() / 60;
        return (minutes < 0 ? "-" : "") + Math.abs(minutes) / 60 + ":" + String.format("%02d", Math.abs(minutes) % 60);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
