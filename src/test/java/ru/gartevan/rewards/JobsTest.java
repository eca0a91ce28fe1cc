package ru.gartevan.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's jobs, run on the stand-in server that loads it from target/classes; the test thread plays the main thread. */
class JobsTest {
    static final String TOKEN = "7." + "ab".repeat(32);

    @TempDir Path folder;
    Server server;
    JavaPlugin plugin;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream original = System.out;

    @BeforeEach void capture() {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = new Server(folder);
    }

    @AfterEach void restore() {
        server.stop();
        System.setOut(original);
    }

    /** Starts the plug-in with the shipped config.yml and this token, or with no config.yml when token is null. */
    void start(String token) throws Exception {
        if (token != null) {
            Path config = folder.resolve("plugins/WBSVoteRewards/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, Files.readString(Path.of("target/classes/config.yml")).replace("token: \"\"", "token: \"" + token + "\""));
        }
        plugin = server.load(Path.of("target/classes"));
    }

    boolean await(BooleanSupplier condition) throws InterruptedException { return server.runTasks(10_000, condition); }

    boolean printed(String text) { return out.toString(StandardCharsets.UTF_8).contains(text); }

    String console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
        return line;
    }

    Path journal() { return folder.resolve("plugins/WBSVoteRewards/journal.tsv"); }

    static int count(Player player, Material type) {
        return Arrays.stream(player.getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == type).mapToInt(stack -> stack.getAmount()).sum();
    }

    @Test void startRefusesMissingTokenAndOfflineMode() throws Exception {
        start(null);
        assertTrue(Files.exists(folder.resolve("plugins/WBSVoteRewards/config.yml")));
        assertTrue(printed("[SEVERE] [WBSVoteRewards] Set your GarteVan token in config.yml"));
        assertTrue(printed("Disabling WBSVoteRewards"));
        assertFalse(Files.exists(journal()));

        server = new Server(folder);
        Files.writeString(folder.resolve("server.properties"), "online-mode=false\n");
        start(TOKEN);
        assertTrue(printed("[SEVERE] [WBSVoteRewards] Direct server online-mode=true is required"));
        assertFalse(Files.exists(journal()));
    }

    @Test void startWithGoodConfigCreatesJournal() throws Exception {
        start(TOKEN);
        assertEquals("", Files.readString(journal()));
        assertFalse(printed("SEVERE"));
        assertFalse(printed("Disabling"));
    }

    @Test void testRewardGoesToOnlinePlayerOnly() throws Exception {
        start(TOKEN);
        Player alex = server.join("Alex");
        console("wbsrewards test Alex");
        assertEquals(1, count(alex, Material.DIAMOND));
        assertEquals(50, alex.getTotalExperience());
        assertTrue(printed("[to Alex] [CONSOLE] Alex voted for the server."));
        assertTrue(printed("Пробная награда выдана игроку Alex. Голос не записан."));
        assertTrue(printed("[to Alex] GarteVan: администратор выдал вам пробную награду."));
        assertTrue(Files.readString(folder.resolve("playerdata/" + alex.getUniqueId() + ".txt")).contains("DIAMOND 1"));
        assertEquals("", Files.readString(journal()));

        console("wbsrewards test Nobody");
        assertTrue(printed("Игрок должен быть онлайн, жив и иметь место в инвентаре."));
        server.dispatchCommand(alex, "wbsrewards test Alex");
        assertTrue(printed("[to Alex] Эта команда доступна в локальной консоли сервера."));
        assertEquals(1, count(alex, Material.DIAMOND));
    }

    @Test void disabledPluginDoesNoMoreWork() throws Exception {
        start(TOKEN);
        Player alex = server.join("Alex");
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(server.dispatchCommand(server.getConsoleSender(), "wbsrewards test Alex"));
        assertEquals(0, count(alex, Material.DIAMOND));
        // The first poll would have come 2 s after start.
        server.runTasks(3_000, () -> false);
        assertFalse(printed("Vote reward API"));
        assertEquals("", Files.readString(journal()));
    }
}
