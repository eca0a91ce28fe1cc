/*
 * Checks the parts the jobs use without loading the plug-in: RewardJournal replay and state
 * changes on a temporary file, RewardPlan parsing, fitting and granting against a player of a bare
 * Server, ServerIdentity on server folders, and RewardApi against a one-off HTTP server. Plans are
 * built from YAML text by plan, and the HTTP test binds the port RewardApi is pointed at.
 */
package ru.gartevan.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.gartevan.rewards.RewardJournal.State.ACKED;
import static ru.gartevan.rewards.RewardJournal.State.DEFERRED;
import static ru.gartevan.rewards.RewardJournal.State.DONE;
import static ru.gartevan.rewards.RewardJournal.State.STARTED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

/** The rules the jobs rest on: the journal, the reward plan, the server identity and the service client. */
class RulesTest {
    /**
     * Two 32-character event ids for the journal test.
     */
    static final String A = "a".repeat(32), B = "b".repeat(32);

    @TempDir Path folder;

    /**
     * Nests the given YAML under rewards: by indenting each line two spaces, parses it and builds
     * a plan; bad content comes out as whatever RewardPlan.from throws.
     */
    static RewardPlan plan(String rewards) {
        return RewardPlan.from(ConfigurationSection.load(new ByteArrayInputStream(("rewards:\n" + rewards.indent(2)).getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Replay keeps each id's last state: A ends at DONE and B at DEFERRED. DONE to ACKED and
     * DEFERRED to STARTED are appended; ACKED to STARTED and STARTED to ACKED are refused, and
     * reopening shows only the accepted lines.
     */
    @Test void journalReplaysAppendsAndRefuses() throws IOException {
        Path file = folder.resolve("journal.tsv");
        Files.writeString(file, A + "\tSTARTED\n" + A + "\tDONE\n" + B + "\tSTARTED\n" + B + "\tDEFERRED\n");
        var journal = new RewardJournal(file);
        assertEquals(Map.of(A, DONE, B, DEFERRED), journal.snapshot());
        journal.record(A, ACKED);
        journal.record(B, STARTED);
        assertThrows(IOException.class, () -> journal.record(A, STARTED));
        assertThrows(IOException.class, () -> journal.record(B, ACKED));
        assertEquals(Map.of(A, ACKED, B, STARTED), new RewardJournal(file).snapshot());

        // A file that starts an id at DONE is refused on load, and so is one whose last line lacks
        // its newline.
        Files.writeString(file, A + "\tDONE\n");
        assertThrows(IOException.class, () -> new RewardJournal(file));
        Files.writeString(file, A + "\tSTARTED\n" + B + "\tSTAR");
        assertEquals("Incomplete last record in journal.tsv", assertThrows(IOException.class, () -> new RewardJournal(file)).getMessage());
    }

    /**
     * Each is refused: items as a scalar or as bare names, 2305 diamonds (one more than 36 slots
     * of 64, or 2304), an unknown material, water, which is not an item, 37 swords where 36 fit,
     * 1000001 xp, a command with a leading slash, an empty reward, and twenty-one commands.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "items: diamond\nxp: 0\ncommands: []",
        "items: [diamond]\nxp: 0\ncommands: []",
        "items: [{material: diamond, amount: 2305}]\nxp: 0\ncommands: []",
        "items: [{material: unobtainium, amount: 1}]\nxp: 0\ncommands: []",
        "items: [{material: water, amount: 1}]\nxp: 0\ncommands: []",
        "items: [{material: diamond_sword, amount: 37}]\nxp: 0\ncommands: []",
        "items: []\nxp: 1000001\ncommands: []",
        "items: []\nxp: 0\ncommands: ['/say hi']",
        "items: []\nxp: 0\ncommands: []",
        "items: []\nxp: 0\ncommands: [s, s, s, s, s, s, s, s, s, s, s, s, s, s, s, s, s, s, s, s, s]",
    })
    void planRefusesBadRewards(String rewards) {
        assertThrows(IllegalArgumentException.class, () -> plan(rewards));
    }

    @Test void planFitsCountsPartialStacksAndStackSizes() {
        var plan = plan("items: [{material: diamond, amount: 80}, {material: ender_pearl, amount: 20}]\nxp: 0\ncommands: []");
        Player player = new Server(folder).join("Alex");
        var inventory = player.getInventory();
        // A stack of 40 diamonds takes 24 more, so the rest takes one slot; 20 pearls take two.
        inventory.addItem(new ItemStack(Material.DIAMOND, 40), new ItemStack(Material.DIAMOND_SWORD, 32));
        // 40 diamonds and 32 swords use 33 of 36 slots; 80 diamonds put 24 on the partial stack
        // and 56 in one new slot, and 20 pearls of stack size 16 need two, so the three free slots
        // are exactly enough.
        assertTrue(plan.fits(inventory));
        inventory.addItem(new ItemStack(Material.DIAMOND_SWORD));
        // One more sword leaves two free slots, one too few.
        assertFalse(plan.fits(inventory));
    }

    @Test void planGrantStopsAtUnknownCommand() {
        var plan = plan("items: [{material: bread, amount: 2}]\nxp: 7\ncommands: ['nosuchcommand {player}']");
        Player player = new Server(folder).join("Alex");
        // The unknown command throws after the 7 xp has been given, and no player data has been
        // saved.
        assertThrows(IllegalStateException.class, () -> plan.grant(player));
        assertEquals(7, player.getTotalExperience());
        assertFalse(Files.exists(folder.resolve("playerdata")));
    }

    @Test void identityRefusesProxyAndNonSpigotServers() throws IOException {
        // This server reports a Spigot version and has no spigot.yml, so it counts as direct; a
        // version string without Spigot, or spigot.yml with bungeecord true, does not.
        assertTrue(ServerIdentity.isDirect(new Server(folder)));
        assertFalse(ServerIdentity.isDirect(new Server(folder) {
            @Override public String getVersion() { return "git-Paper-196 (MC: 1.20.1)"; }
        }));
        Files.writeString(folder.resolve("spigot.yml"), "settings:\n  bungeecord: true\n");
        assertFalse(ServerIdentity.isDirect(new Server(folder)));
    }

    @Test void apiRefusesMalformedPollAndAckOtherThan204() throws IOException {
        String player = UUID.randomUUID().toString();
        // A service that answers every call with 200, one good poll record and one with a third field.
        var service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), JobsTest.PORT), 0);
        service.createContext("/", exchange -> {
            byte[] body = (A + "\t" + player + "\n" + B + "\t" + player + "\t\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            var api = new RewardApi(JobsTest.TOKEN);
            // The whole poll answer is refused because one line has three fields, and ack is
            // refused for any status but 204, here 200.
            assertEquals("Invalid poll response", assertThrows(IOException.class, () -> api.poll(Set.of(player))).getMessage());
            assertEquals("ack HTTP 200", assertThrows(IOException.class, () -> api.ack(A)).getMessage());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            service.stop(0);
        }
    }
}
