/*
 * Drives the loaded plug-in end to end: each test gets a fresh server in a temporary folder,
 * writes config.yml (and sometimes journal.tsv) before start, then joins players and runs console
 * or player commands. Work the plug-in queues for the main thread runs only inside await or
 * runTasks, so results that arrive later are waited for with await, while replies given at once
 * are checked directly. Results are read from the captured System.out, from journal.tsv and from
 * player inventories. The rewards service is shared by every test in the class.
 */
package ru.gartevan.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RewardsService;

/**
 * The plug-in's jobs, run on the stand-in server that loads it from target/classes, against the stand-in
 * rewards service at the address Surefire sets; the test thread plays the main thread.
 */
class JobsTest {
    /**
     * The token the service checks; start(TOKEN) writes this same value into config.yml so its
     * calls are accepted, while wrongTokenIsRefusedOnLinkAndCheck uses a different value of the
     * same form.
     */
    static final String TOKEN = "7." + "ab".repeat(32);
    /** The port of the address that Surefire gives RewardApi. */
    static final int PORT = URI.create(System.getProperty("wbsvoterewards.api")).getPort();
    /**
     * Started once before all tests and stopped after the last, so whatever links and votes it
     * keeps are not reset between tests.
     */
    static RewardsService service;

    /**
     * A new empty server folder for each test, so config.yml, journal.tsv and playerdata never
     * carry over from one test to another.
     */
    @TempDir Path folder;
    Server server;
    JavaPlugin plugin;
    /**
     * Collects everything written to System.out during a test; players print with a "[to name]"
     * prefix, so printed can tell console lines from player messages.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream original = System.out;

    @BeforeAll static void startService() throws IOException {
        service = new RewardsService(PORT, TOKEN);
    }

    @AfterAll static void stopService() { service.stop(); }

    /**
     * System.out is replaced before the server is made, because the console and players print
     * straight to System.out when they are sent a message.
     */
    @BeforeEach void capture() {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = new Server(folder);
    }

    /**
     * Disables the latest server's plug-ins so their work stops, then puts the real System.out
     * back.
     */
    @AfterEach void restore() {
        server.stop();
        System.setOut(original);
    }

    /** Starts the plug-in with the shipped config.yml and this token, or with no config.yml when token is null. */
    void start(String token) throws Exception {
        // With a null token no config.yml is written, so the plug-in has to write its default one.
        if (token != null) {
            Path config = folder.resolve("plugins/WBSVoteRewards/config.yml");
            Files.createDirectories(config.getParent());
            // The shipped file must contain token: "" exactly, or replace changes nothing and the
            // plug-in starts with an empty token.
            Files.writeString(config, Files.readString(Path.of("target/classes/config.yml")).replace("token: \"\"", "token: \"" + token + "\""));
        }
        // Reads plugin.yml and classes from the build output and enables the plug-in within this
        // call, so whatever onEnable prints or refuses is already in out when start returns.
        plugin = server.load(Path.of("target/classes"));
    }

    /**
     * Runs queued main-thread tasks for up to 10 s until the condition holds; false means it timed
     * out.
     */
    boolean await(BooleanSupplier condition) throws InterruptedException { return server.runTasks(10_000, condition); }

    /**
     * Searches all output of the test so far, so a line printed earlier still matches; a later
     * reply has to be told apart by its text.
     */
    boolean printed(String text) { return out.toString(StandardCharsets.UTF_8).contains(text); }

    void console(String line) { server.dispatchCommand(server.getConsoleSender(), line); }

    /**
     * Links the player to a new service code, then casts a vote in the player's name; the returned
     * string is the event id used in polls and journal lines.
     */
    static String linkedVote(Player player) {
        service.link(service.code(), player.getUniqueId().toString(), player.getName());
        return service.vote(player.getName());
    }

    Path journalFile() { return folder.resolve("plugins/WBSVoteRewards/journal.tsv"); }

    String journal() {
        try {
            return Files.readString(journalFile());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    void writeJournal(String records) throws IOException {
        Files.createDirectories(journalFile().getParent());
        Files.writeString(journalFile(), records);
    }

    /**
     * Sums the amounts in the non-empty storage slots that hold the type; getStorageContents
     * returns a copy, so counting never changes the inventory.
     */
    static int count(Player player, Material type) {
        return Arrays.stream(player.getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == type).mapToInt(stack -> stack.getAmount()).sum();
    }

    /**
     * With no config.yml the plug-in writes the default one, finds the token empty, disables
     * itself and creates no journal.
     */
    @Test void startRefusesMissingTokenAndOfflineMode() throws Exception {
        start(null);
        assertTrue(Files.exists(folder.resolve("plugins/WBSVoteRewards/config.yml")));
        assertTrue(printed("[SEVERE] [WBSVoteRewards] Set your GarteVan token in config.yml"));
        assertTrue(printed("Disabling WBSVoteRewards"));
        assertFalse(Files.exists(journalFile()));

        // A fresh server on the same folder: start(TOKEN) overwrites the default config.yml with
        // one that holds the token, so online-mode=false is the only cause left for the refusal.
        server = new Server(folder);
        Files.writeString(folder.resolve("server.properties"), "online-mode=false\n");
        start(TOKEN);
        assertTrue(printed("[SEVERE] [WBSVoteRewards] Direct server online-mode=true is required"));
        assertFalse(Files.exists(journalFile()));
    }

    /**
     * A good start leaves an empty journal and logs no error; after a player joins, the next poll
     * sends that player's UUID and gets 200.
     */
    @Test void startWithGoodConfigCreatesJournal() throws Exception {
        start(TOKEN);
        assertEquals("", journal());
        assertFalse(printed("SEVERE"));
        assertFalse(printed("Disabling"));
        Player alex = server.join("Alex");
        assertTrue(await(() -> printed("POST /poll/ {players=" + alex.getUniqueId() + "} -> 200")));
    }

    /**
     * The test command runs within dispatchCommand: the shipped reward (1 diamond, 50 xp, a say
     * command) is given and the player data saved, yet nothing is journalled.
     */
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
        assertEquals("", journal());

        // An offline name gets the online, alive and room refusal; the same command sent by a
        // player is refused as console-only, so the diamond count stays 1.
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
        // The server refuses a disabled plug-in's command with false, so no diamond is given.
        assertFalse(server.dispatchCommand(server.getConsoleSender(), "wbsrewards test Alex"));
        assertEquals(0, count(alex, Material.DIAMOND));
        // The first poll would have come 2 s after start.
        server.runTasks(3_000, () -> false);
        assertFalse(printed("/poll/"));
        assertEquals("", journal());
    }

    @Test void linkCommandAnswersPlayer() throws Exception {
        start(TOKEN);
        Player alex = server.join("Alex");
        String code = service.code();
        // The code is accepted in upper case; sending the same code again is refused as already
        // used.
        server.dispatchCommand(alex, "wbslink " + code.toUpperCase());
        assertTrue(await(() -> printed("[to Alex] Аккаунт Minecraft привязан к GarteVan.")));
        server.dispatchCommand(alex, "wbslink " + code);
        assertTrue(await(() -> printed("[to Alex] Этот аккаунт уже привязан или код уже использован.")));
        // A five-digit code gets the usage text at once, with no wait, and the console cannot link
        // because it is not a player session.
        server.dispatchCommand(alex, "wbslink 12345");
        assertTrue(printed("[to Alex] Введите /wbslink CODE с 12-значным кодом"));
        console("wbslink " + code);
        assertTrue(printed("Введите /wbslink CODE из авторизованной игровой сессии."));
    }

    @Test void wrongTokenIsRefusedOnLinkAndCheck() throws Exception {
        // A token of the same form as TOKEN but a different value, so linking reports the server
        // as unauthorised and check logs poll HTTP 403.
        start("8." + "cd".repeat(32));
        Player alex = server.join("Alex");
        server.dispatchCommand(alex, "wbslink " + service.code());
        assertTrue(await(() -> printed("[to Alex] Сервер не авторизован в GarteVan.")));
        console("wbsrewards check");
        assertTrue(await(() -> printed("[WARNING] [WBSVoteRewards] Связь не подтверждена (poll HTTP 403).")));
    }

    @Test void voteRewardReachesReadyPlayerAndIsAcked() throws Exception {
        start(TOKEN);
        Player alex = server.join("Alex"), bob = server.join("Bob");
        // 36 swords with a stack size of 1 fill all 36 slots, so Bob's vote cannot be given and
        // never gets a journal line.
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND_SWORD, 36));
        // Bob's vote comes first in the poll, so it has been tried once Alex's is ACKED.
        String waiting = linkedVote(bob), granted = linkedVote(alex);
        assertTrue(await(() -> journal().endsWith(granted + "\tACKED\n")));
        // Alex's event has exactly three lines, STARTED, DONE and ACKED, and none are for Bob.
        assertEquals(granted + "\tSTARTED\n" + granted + "\tDONE\n" + granted + "\tACKED\n", journal());
        assertEquals(1, count(alex, Material.DIAMOND));
        assertEquals(50, alex.getTotalExperience());
        assertTrue(printed("[to Alex] GarteVan: награда за голос получена!"));
        assertTrue(printed("[CONSOLE] Alex voted for the server."));
        // A direct poll for both players returns only Bob's event: Alex's was acknowledged and is
        // gone, while Bob's still waits.
        var left = new RewardApi(TOKEN).poll(Set.of(alex.getUniqueId().toString(), bob.getUniqueId().toString()));
        assertEquals(List.of(waiting), left.stream().map(RewardApi.Event::id).toList());
    }

    @Test void checkReportsRewardAndJournalCounts() throws Exception {
        String done = "d".repeat(32), review = "e".repeat(32);
        // done stopped at DONE and counts as awaiting acknowledgement; review stopped at STARTED
        // and counts as under manual reconciliation.
        writeJournal(done + "\tSTARTED\n" + done + "\tDONE\n" + review + "\tSTARTED\n");
        start(TOKEN);
        console("wbsrewards check");
        assertTrue(await(() -> printed("[INFO] [WBSVoteRewards] Связь с GarteVan и ключ в порядке. Типов предметов: 1, очков опыта: 50, "
                + "команд: 1. Ожидают подтверждения: 1, на ручной сверке: 1.")));
    }

    @Test void resolveSettlesStartedEventOnly() throws Exception {
        // The vote exists before the plug-in starts and the journal has it at STARTED, so at start
        // it is reported for manual reconciliation rather than given.
        String stuck = linkedVote(server.join("Alex"));
        writeJournal(stuck + "\tSTARTED\n");
        start(TOKEN);
        assertTrue(printed("Reward " + stuck + " requires manual reconciliation"));
        // Resolving the STARTED event appends DONE, then ACKED.
        console("wbsrewardresolve " + stuck);
        assertTrue(await(() -> journal().equals(stuck + "\tSTARTED\n" + stuck + "\tDONE\n" + stuck + "\tACKED\n")));
        // A second resolve is refused because the event is no longer STARTED.
        console("wbsrewardresolve " + stuck);
        assertTrue(await(() -> printed("[WARNING] [WBSVoteRewards] The event is not in STARTED state: " + stuck)));
        // A malformed id gets the usage line at once.
        console("wbsrewardresolve nothex");
        assertTrue(printed("/wbsrewardresolve EVENT_ID"));
    }
}
