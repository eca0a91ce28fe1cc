// Stand-in of the vote-rewards web service, for running and testing WBSVoteRewards here: it keeps its
// link codes, linked players and queued votes in memory, and serves link/, poll/ and ack/ on loopback.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RewardsService {
    private final String token;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> codes = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, String> linked = new HashMap<>();
    private final Map<String, String> votes = new LinkedHashMap<>();

    /** Starts serving on the loopback port; requests must carry "Authorization: Bearer TOKEN". */
    public RewardsService(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public void stop() { http.stop(0); }

    /** A new 12-hex-digit link code, made for a new site account. */
    public synchronized String code() {
        String code = hex(6);
        codes.put(code, codes.size() + 1);
        return code;
    }

    /** Queues a vote of the linked player with this name; returns its 32-hex-digit id, or null when no such player is linked. */
    public synchronized String vote(String name) {
        for (var player : linked.entrySet()) {
            if (!player.getValue().equals(name)) continue;
            String id = hex(16);
            votes.put(id, player.getKey());
            return id;
        }
        return null;
    }

    /** 204 linked, 400 a code never made, 409 a used code or a player already linked. */
    public synchronized int link(String code, String uuid, String name) {
        if (!codes.containsKey(code)) return 400;
        if (usedCodes.contains(code) || linked.containsKey(uuid)) return 409;
        usedCodes.add(code);
        linked.put(uuid, name);
        System.out.println("Site account " + codes.get(code) + " is linked to " + name + " (" + uuid + ")");
        return 204;
    }

    private synchronized String poll(String players) {
        var wanted = List.of(players.split(","));
        var lines = new StringBuilder();
        votes.forEach((id, player) -> { if (wanted.contains(player)) lines.append(id).append('\t').append(player).append('\n'); });
        return lines.toString();
    }

    private synchronized int ack(String id) { return votes.remove(id) == null ? 404 : 204; }

    private void answer(HttpExchange exchange) throws IOException {
        var form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath(), body = "";
        int status;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 403;
        else if (path.equals("/link/")) status = link(form.get("code"), form.get("uuid"), form.get("name"));
        else if (path.equals("/poll/")) {
            body = poll(form.getOrDefault("players", ""));
            status = 200;
        } else if (path.equals("/ack/")) status = ack(form.get("id"));
        else status = 404;
        System.out.println(exchange.getRequestMethod() + " " + path + " " + form + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(bytes);
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** Arguments: PORT TOKEN. Console: code (a new link code), vote NAME (a vote of a linked player). */
    public static void main(String[] args) throws IOException {
        var service = new RewardsService(Integer.parseInt(args[0]), args[1]);
        System.out.println("Rewards service stand-in on http://127.0.0.1:" + args[0] + "/ . Console: code, vote NAME.");
        var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null;) {
            String[] words = line.strip().split(" +");
            if (words.length == 1 && words[0].equals("code")) System.out.println("Link code: " + service.code());
            else if (words.length == 2 && words[0].equals("vote")) {
                String id = service.vote(words[1]);
                System.out.println(id == null ? "Error: no linked player " + words[1] : "Vote queued: " + id);
            } else if (!words[0].isEmpty()) System.out.println("Commands: code, vote NAME");
        }
        service.stop();
    }
}
