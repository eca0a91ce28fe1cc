// Stand-in of the server API's Server and of the server itself, for building and running WBSVoteRewards
// here: it loads plug-ins, keeps the players who joined, runs the console's commands and the main
// thread's tasks. It is not a game server: there is no world and no network for players.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final Path folder;
    private final CommandSender console = new CommandSender("CONSOLE");
    private final Map<String, Player> known = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<JavaPlugin> enabled = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public Server(Path folder) { this.folder = folder; }

    public Path getFolder() { return folder; }

    public String getVersion() { return "4226-Spigot-146439e-2889b3a (MC: 1.20.4)"; }

    /** online-mode in server.properties; true when the file or the key is missing. */
    public boolean getOnlineMode() {
        var properties = new Properties();
        Path file = folder.resolve("server.properties");
        if (Files.exists(file)) {
            try (InputStream source = Files.newInputStream(file)) {
                properties.load(source);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    public Spigot spigot() { return new Spigot(); }
    public Scheduler getScheduler() { return new Scheduler(); }
    public PluginManager getPluginManager() { return new PluginManager(); }
    public CommandSender getConsoleSender() { return console; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Runs say or a plug-in's command as the sender. An unknown command, or one of a disabled
     * plug-in, is refused with a message and false.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.strip().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("say")) {
            String message = "[" + sender.getName() + "] " + String.join(" ", args);
            online.values().forEach(player -> player.sendMessage(message));
            console.sendMessage(message);
            return true;
        }
        for (JavaPlugin plugin : plugins) {
            if (!(plugin.getDescription().get("commands") instanceof Map<?, ?> commands) || !commands.containsKey(label)) continue;
            if (!enabled.contains(plugin)) {
                sender.sendMessage("The plug-in " + plugin.getName() + " is disabled; /" + label + " was not run.");
                return false;
            }
            if (!plugin.onCommand(sender, new Command(label), label, args)) {
                sender.sendMessage(plugin.getDescription().getString("commands." + label + ".usage", "/<command>").replace("<command>", label));
            }
            return true;
        }
        sender.sendMessage("Unknown command: " + label);
        return false;
    }

    /** Loads a plug-in jar (or class folder) by its plugin.yml, in a class loader of its own, and enables it. */
    public JavaPlugin load(Path jar) throws IOException, ReflectiveOperationException {
        var loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
        var description = ConfigurationSection.load(loader.findResource("plugin.yml").openStream());
        var plugin = (JavaPlugin) loader.loadClass(description.getString("main", "")).getDeclaredConstructor().newInstance();
        plugin.init(this, description, loader);
        plugins.add(plugin);
        enabled.add(plugin);
        console.sendMessage("Enabling " + plugin.getName() + " " + description.getString("version", ""));
        plugin.onEnable();
        return plugin;
    }

    /** A player joins; one who joined before comes back with the same UUID and inventory. */
    public Player join(String name) {
        Player player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
        online.put(name.toLowerCase(Locale.ROOT), player);
        console.sendMessage(player.getName() + " joined the game");
        return player;
    }

    public void quit(String name) {
        Player player = online.remove(name.toLowerCase(Locale.ROOT));
        if (player != null) console.sendMessage(player.getName() + " left the game");
    }

    /** Queues a task for the main thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /**
     * Plays the main thread: runs queued tasks in turn until done answers true or the time is up;
     * returns done's last answer.
     */
    public boolean runTasks(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            Runnable task = tasks.poll(Math.min(left, 50), TimeUnit.MILLISECONDS);
            if (task != null) task.run();
        }
        return true;
    }

    /** Disables every plug-in. */
    public void stop() { plugins.forEach(getPluginManager()::disablePlugin); }

    public class Spigot {
        /** spigot.yml in the server folder; empty when it is missing. */
        public ConfigurationSection getConfig() { return ConfigurationSection.load(folder.resolve("spigot.yml")); }
    }

    public class Scheduler {
        /** Queues the task for the main thread; a disabled plug-in's task is refused. */
        public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
            if (!enabled.contains(plugin)) throw new RejectedExecutionException(plugin.getName() + " is disabled");
            var future = new FutureTask<>(task);
            tasks.add(future);
            return future;
        }
    }

    public class PluginManager {
        public void disablePlugin(JavaPlugin plugin) {
            if (!enabled.remove(plugin)) return;
            plugin.getLogger().info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
    }
}
