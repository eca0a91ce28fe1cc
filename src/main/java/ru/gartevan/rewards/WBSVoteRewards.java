/*
 * Bukkit plugin that fetches vote-reward events from a remote API for the players currently online
 * and grants each reward in game. One background thread runs every API call and journal write, and
 * onServer hands Bukkit work to the main thread and waits for it. Each cycle first resends pending
 * acknowledgements, then polls in batches and runs each event through process. An event's journal
 * state moves through STARTED and DONE to ACKED, or to DEFERRED for a retry. Rewards cut off
 * mid-grant are never replayed and wait for wbsrewardresolve at the console, while a failed
 * journal write sets halted and stops all further work.
 */
package ru.gartevan.rewards;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WBSVoteRewards extends JavaPlugin {
    /**
     * How many online player UUIDs go into one poll request, so 1200 players give three polls of
     * 500, 500 and 200.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Has one permit, so at most one connection check is queued or running; checkConnection
     * releases it in its finally block.
     */
    private final Semaphore diagnostic = new Semaphore(1);
    /**
     * Caps link requests that are queued or running at 16; the command thread takes a permit and
     * the worker task returns it.
     */
    private final Semaphore pendingLinks = new Semaphore(16);
    /**
     * Written by onDisable on the main thread and by record on the worker, and read by both, hence
     * volatile; nothing shown sets it back to false.
     */
    private volatile boolean halted;
    /**
     * Single thread, so cycles, links and resolves run one after another and the journal state
     * checks in process and resolve cannot interleave.
     */
    private ScheduledExecutorService worker;
    private RewardApi api;
    private RewardJournal journal;
    private RewardPlan plan;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Any failed check calls failStartup and returns early, leaving worker null, so onCommand
        // answers that the plugin is stopped.
        if (!ServerIdentity.isDirect(getServer())) {
            failStartup("Direct server online-mode=true is required, and proxy forwarding must be disabled and verifiable.");
            return;
        }
        String key = getConfig().getString("token", "").strip();
        // The token must be a decimal number of 1 to 18 digits with no leading zero, then a dot,
        // then 64 lowercase hex digits.
        if (!key.matches("[1-9][0-9]{0,17}\\.[0-9a-f]{64}")) {
            failStartup("Set your GarteVan token in config.yml and restart Paper.");
            return;
        }
        int seconds = getConfig().getInt("poll-seconds", 30);
        // getInt falls back to 30 for a missing or non-integer value, so isInt is also checked to
        // make such a value fail rather than be used silently.
        if (!getConfig().isInt("poll-seconds") || seconds < 15 || seconds > 300) {
            failStartup("poll-seconds must be between 15 and 300.");
            return;
        }
        try {
            this.plan = RewardPlan.from(getConfig());
            Path file = getDataFolder().toPath().resolve("journal.tsv");
            if (Files.notExists(file)) {
                Files.createFile(file);
            }
            this.journal = new RewardJournal(file);
        } catch (IllegalArgumentException | ArithmeticException | IOException error) {
            failStartup(error.getMessage());
            return;
        }
        this.api = new RewardApi(key);
        // Events still STARTED from an earlier run are not retried; each one is only logged for
        // manual reconciliation.
        journal.snapshot().forEach((id, state) -> { if (state == RewardJournal.State.STARTED) reportInterrupted(id); });
        // Daemon thread, so a stuck API call cannot keep the JVM alive at shutdown.
        this.worker = Executors.newSingleThreadScheduledExecutor(job -> {
            Thread thread = new Thread(job, "WBSVoteRewards-API");
            thread.setDaemon(true);
            return thread;
        });
        // First run after 2 seconds; with a fixed delay, the next cycle starts the given number of
        // seconds after the previous one ends, so cycles never overlap.
        worker.scheduleWithFixedDelay(this::cycle, 2L, seconds, TimeUnit.SECONDS);
    }

    @Override
    public void onDisable() {
        // Set before shutdownNow interrupts the worker, so a task already running sees it at its
        // next check.
        halted = true;
        if (worker != null) {
            worker.shutdownNow();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] parameters) {
        if (halted || worker == null) {
            sender.sendMessage("WBSVoteRewards остановлен. Проверьте журнал сервера.");
            return true;
        }
        if (command.getName().equals("wbsrewards")) {
            return admin(sender, parameters);
        }
        if (command.getName().equals("wbsrewardresolve")) {
            return resolve(sender, parameters);
        }
        // Any command name other than the two above is handled as the link command.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Введите /wbslink CODE из авторизованной игровой сессии.");
            return true;
        }
        if (parameters.length != 1 || !parameters[0].matches("[0-9A-Fa-f]{12}")) {
            sender.sendMessage("Введите /wbslink CODE с 12-значным кодом со страницы GarteVan.");
            return true;
        }
        UUID gameId = player.getUniqueId();
        String nickname = player.getName();
        if (!validPlayer(nickname, gameId)) {
            player.sendMessage("Для привязки требуется учётная запись Minecraft Java.");
            return true;
        }
        // tryAcquire never blocks the main thread: with 16 requests pending, the player is asked
        // to retry.
        if (!pendingLinks.tryAcquire()) {
            player.sendMessage("Сейчас обрабатываются другие запросы. Попробуйте ещё раз немного позже.");
            return true;
        }
        String publicCode = parameters[0].toLowerCase(Locale.ROOT);
        // The permit is released in finally, so it returns even when halted skips the call or link
        // throws.
        worker.execute(() -> {
            try {
                if (!halted) link(gameId, nickname, publicCode);
            } finally {
                pendingLinks.release();
            }
        });
        return true;
    }

    private boolean admin(CommandSender sender, String[] parameters) {
        // Identity comparison with the console sender rejects players and any other sender.
        if (sender != getServer().getConsoleSender()) {
            sender.sendMessage("Эта команда доступна в локальной консоли сервера.");
            return true;
        }
        if (parameters.length == 1 && parameters[0].equalsIgnoreCase("check")) {
            if (!diagnostic.tryAcquire()) {
                sender.sendMessage("Проверка уже выполняется.");
                return true;
            }
            worker.execute(this::checkConnection);
            return true;
        }
        if (parameters.length == 2 && parameters[0].equalsIgnoreCase("test")) {
            Player player = getServer().getPlayerExact(parameters[1]);
            // readyPlayer returns null unless the player is online, alive, has a valid name and
            // UUID and has room for the whole plan.
            if (player == null || readyPlayer(player.getUniqueId()) == null) {
                sender.sendMessage("Игрок должен быть онлайн, жив и иметь место в инвентаре.");
                return true;
            }
            try {
                // Runs on the main thread and never touches the journal; an exception part way
                // through can leave only some of the plan's actions done.
                plan.grant(player);
                sender.sendMessage("Пробная награда выдана игроку " + player.getName() + ". Голос не записан.");
                player.sendMessage("GarteVan: администратор выдал вам пробную награду.");
            } catch (RuntimeException error) {
                getLogger().warning("Пробная выдача прервалась. Проверьте, какие действия успели выполниться.");
            }
            return true;
        }
        return false;
    }

    private void checkConnection() {
        try {
            // A poll with an empty player set serves only to test connectivity and the token.
            api.poll(Set.of());
            // DONE counts rewards granted but not yet acknowledged; STARTED counts those awaiting
            // manual reconciliation.
            long completed = journal.snapshot().values().stream().filter(state -> state == RewardJournal.State.DONE).count();
            long review = journal.snapshot().values().stream().filter(state -> state == RewardJournal.State.STARTED).count();
            getLogger().info("Связь с GarteVan и ключ в порядке. Типов предметов: " + plan.items().size()
                    + ", очков опыта: " + plan.xp() + ", команд: " + plan.commands().size()
                    + ". Ожидают подтверждения: " + completed + ", на ручной сверке: " + review + ".");
        } catch (IOException error) {
            getLogger().warning("Связь не подтверждена (" + error.getMessage() + "). HTTP 403: проверьте ключ и публикацию сервера. При сетевой ошибке проверьте исходящий HTTPS.");
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            diagnostic.release();
        }
    }

    private boolean resolve(CommandSender sender, String[] parameters) {
        if (sender != getServer().getConsoleSender()) {
            sender.sendMessage("Эта команда доступна в локальной консоли сервера.");
            return true;
        }
        if (parameters.length != 1 || !RewardApi.validId(parameters[0])) {
            return false;
        }
        String event = parameters[0];
        worker.execute(() -> {
            if (halted) return;
            // Only an interrupted event can be resolved: it is marked DONE and then acknowledged,
            // and a failed ack leaves it DONE for retryAck.
            if (journal.state(event) != RewardJournal.State.STARTED) {
                getLogger().warning("The event is not in STARTED state: " + event);
                return;
            }
            if (!record(event, RewardJournal.State.DONE)) return;
            getLogger().info("Manual reward reconciliation recorded: " + event);
            try {
                acknowledge(event);
            } catch (IOException error) {
                getLogger().warning("ACK will be retried: " + error.getMessage());
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        });
        return true;
    }

    private void link(UUID gameId, String nickname, String publicCode) {
        String answer;
        try {
            // Maps the HTTP status from the link call to a player message; any unlisted status
            // gets the generic one.
            answer = switch (api.link(publicCode, gameId, nickname)) {
                case 204 -> "Аккаунт Minecraft привязан к GarteVan.";
                case 400 -> "Код недействителен или истёк. Получите новый код на GarteVan.";
                case 403 -> "Сервер не авторизован в GarteVan. Обратитесь к администратору.";
                case 409 -> "Этот аккаунт уже привязан или код уже использован.";
                case 429 -> "Слишком много запросов. Попробуйте позже.";
                default -> "Не удалось подтвердить привязку. Проверьте её статус на GarteVan.";
            };
        } catch (IOException error) {
            answer = "Не удалось подтвердить привязку. Проверьте её статус на GarteVan.";
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return;
        }
        String reply = answer;
        try {
            // The player is looked up again by UUID on the main thread because they may have
            // logged out during the request.
            onServer(() -> {
                Player player = getServer().getPlayer(gameId);
                if (player != null) player.sendMessage(reply);
                return null;
            });
        } catch (ExecutionException | RejectedExecutionException error) {
            if (!halted) getLogger().warning("Unable to display the link result.");
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private void cycle() {
        if (halted) return;
        try {
            retryAck();
            // The online list is read on the main thread, and players rejected by validPlayer are
            // never polled for.
            List<String> ids = onServer(() -> getServer().getOnlinePlayers().stream()
                    .filter(player -> validPlayer(player.getName(), player.getUniqueId()))
                    .map(player -> player.getUniqueId().toString()).collect(Collectors.toList()));
            for (int index = 0; index < ids.size() && !halted; index += BATCH_SIZE) {
                Set<String> batch = new HashSet<>(ids.subList(index, Math.min(index + BATCH_SIZE, ids.size())));
                for (RewardApi.Event event : api.poll(batch)) {
                    if (halted) return;
                    process(event);
                }
            }
        } catch (IOException error) {
            getLogger().warning("Vote reward API temporarily unavailable: " + error.getMessage());
        } catch (ExecutionException | RejectedExecutionException error) {
            if (!halted) getLogger().warning("Could not read online players. Reward delivery will retry.");
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private void retryAck() throws InterruptedException {
        // At most 20 DONE events are acknowledged per cycle; the first IOException stops the rest
        // until the next cycle.
        List<String> pending = journal.snapshot().entrySet().stream()
                .filter(entry -> entry.getValue() == RewardJournal.State.DONE)
                .map(Map.Entry::getKey).limit(20).collect(Collectors.toList());
        for (String event : pending) {
            if (halted) return;
            try {
                acknowledge(event);
            } catch (IOException error) {
                getLogger().warning("Pending reward ACK will retry: " + error.getMessage());
                return;
            }
        }
    }

    private void process(RewardApi.Event event) throws IOException, InterruptedException {
        String id = event.id();
        RewardJournal.State state = journal.state(id);
        // STARTED waits for manual resolution and ACKED is finished, while DONE only lacks its
        // acknowledgement, so none of these grants again.
        if (state == RewardJournal.State.STARTED || state == RewardJournal.State.ACKED) return;
        if (state == RewardJournal.State.DONE) {
            acknowledge(id);
            return;
        }
        try {
            // Readiness is checked before STARTED is written, so an offline or full player leaves
            // no journal entry and the event returns in a later poll.
            if (!onServer(() -> readyPlayer(event.player()) != null)) return;
        } catch (ExecutionException | RejectedExecutionException error) {
            getLogger().warning("Could not check if player can receive reward " + id + "; will retry.");
            return;
        }
        // STARTED is written before granting, so a crash mid-grant leaves the event blocked from
        // automatic replay.
        if (!record(id, RewardJournal.State.STARTED)) return;
        boolean granted;
        try {
            // grantOnline checks readiness again, since the player may have changed between the
            // two main-thread calls; false becomes DEFERRED, which process retries.
            granted = onServer(() -> grantOnline(event.player()));
        } catch (ExecutionException | RejectedExecutionException error) {
            // ExecutionException wraps the exception thrown by the grant, so its cause names the
            // real failure; the event stays STARTED.
            Throwable failure = error.getCause() == null ? error : error.getCause();
            getLogger().warning("Reward " + id + " stopped on " + failure.getClass().getSimpleName() + ".");
            reportInterrupted(id);
            return;
        }
        if (!granted) {
            record(id, RewardJournal.State.DEFERRED);
        } else if (record(id, RewardJournal.State.DONE)) {
            acknowledge(id);
        }
    }

    private boolean grantOnline(UUID gameId) {
        Player player = readyPlayer(gameId);
        if (player == null) return false;
        plan.grant(player);
        player.sendMessage("GarteVan: награда за голос получена!");
        return true;
    }

    private Player readyPlayer(UUID gameId) {
        Player player = getServer().getPlayer(gameId);
        if (halted || player == null || !player.isOnline() || player.isDead() || !validPlayer(player.getName(), gameId)
                || !plan.fits(player.getInventory())) return null;
        return player;
    }

    /**
     * The remote ack comes first, so the journal reaches ACKED only after the server has accepted
     * it.
     */
    private void acknowledge(String id) throws IOException, InterruptedException {
        api.ack(id);
        record(id, RewardJournal.State.ACKED);
    }

    /**
     * Any journal write failure halts the whole plugin and returns false so the caller stops at
     * that step.
     */
    private boolean record(String id, RewardJournal.State state) {
        try {
            journal.record(id, state);
            return true;
        } catch (IOException error) {
            halted = true;
            getLogger().severe("Cannot update journal.tsv. Rewards paused; inspect event " + id + " and restart after repair.");
            return false;
        }
    }

    /**
     * Queues the task on the main thread and blocks the worker until it finishes; calling it from
     * the main thread would wait forever on a task that cannot run.
     */
    private <T> T onServer(Callable<T> task) throws ExecutionException, InterruptedException {
        return getServer().getScheduler().callSyncMethod(this, task).get();
    }

    // Accepts only plain Java names with a random (version 4, IETF variant) UUID.
    private static boolean validPlayer(String nickname, UUID id) {
        return nickname.matches("[A-Za-z0-9_]{1,16}") && id.version() == 4 && id.variant() == 2;
    }

    /**
     * Disabling the plugin runs onDisable, which sets halted.
     */
    private void failStartup(String reason) {
        getLogger().severe(reason);
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Only logs; the event stays STARTED until wbsrewardresolve moves it to DONE.
     */
    private void reportInterrupted(String id) {
        getLogger().warning("Reward " + id + " requires manual reconciliation; no automatic replay. "
                + "After checking the outcome, run wbsrewardresolve " + id + " in the server console.");
    }
}
