/*
 * Talks to the reward service over HTTP by posting a form-encoded body, with the bearer token, to
 * a path resolved against the base address. link returns the raw status for the caller to judge.
 * poll fetches pending events for a set of players and rejects the whole batch on any malformed
 * line. ack confirms one event id and accepts only 204.
 */
package ru.gartevan.rewards;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class RewardApi {
    // The system property wbsvoterewards.api points the plug-in at another address of the service.
    private static final URI BASE = URI.create(System.getProperty("wbsvoterewards.api", "https://rewards-service.example/ru/servers/rewards/api/"));
    private final String token;
    /**
     * Redirects are not followed, so a 3xx comes back as its own status: link returns it, while
     * poll and ack throw.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();

    RewardApi(String token) { this.token = token; }

    int link(String code, UUID uuid, String name) throws IOException, InterruptedException {
        // The UUID goes in through toString, which yields only hex digits and dashes and needs no
        // encoding.
        return post("link/", "code=" + encode(code) + "&uuid=" + uuid + "&name=" + encode(name)).statusCode();
    }

    // Response body: one "<id>\t<player uuid>" record per line.
    List<Event> poll(Set<String> players) throws IOException, InterruptedException {
        // An empty set sends "players=" with nothing after it.
        var response = post("poll/", "players=" + encode(String.join(",", players)));
        if (response.statusCode() != 200) throw new IOException("poll HTTP " + response.statusCode());
        var events = new ArrayList<Event>();
        for (var line : response.body().split("\r?\n")) {
            if (line.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so "id\tuuid\t" splits into three fields
            // and is rejected instead of passing as two.
            var fields = line.split("\t", -1);
            // Only ids for players named in this request are accepted, and one bad line fails the
            // call, so no partial list is returned.
            if (fields.length != 2 || !validId(fields[0]) || !players.contains(fields[1])) throw new IOException("Invalid poll response");
            events.add(new Event(fields[0], UUID.fromString(fields[1])));
        }
        return events;
    }

    void ack(String id) throws IOException, InterruptedException {
        int status = post("ack/", "id=" + id).statusCode();
        if (status != 204) throw new IOException("ack HTTP " + status);
    }

    /**
     * Exactly 32 lowercase hex characters; the journal checks ids with this too.
     */
    static boolean validId(String id) { return id.matches("[0-9a-f]{32}"); }

    private HttpResponse<String> post(String path, String data) throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(BASE.resolve(path)).timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(data)).build();
        // The body is decoded as UTF-8; the request allows 10 seconds on top of the 5-second
        // connect timeout.
        return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    static final class Event {
        private final String id; private final UUID player;
        Event(String id, UUID player) { this.id = id; this.player = player; }
        String id() { return id; }
        UUID player() { return player; }
    }
}
